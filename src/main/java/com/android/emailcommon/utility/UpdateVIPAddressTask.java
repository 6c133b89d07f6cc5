/*
 * Background task that refreshes VIPManager's address map in doInBackground and then sets
 * VIPManager.sInitialized, so later getVipAddresses calls stop refreshing on the caller's thread.
 */
package com.android.emailcommon.utility;

import android.content.Context;

import com.android.emailcommon.utility.EmailAsyncTask.Tracker;

class UpdateVIPAddressTask extends EmailAsyncTask<Void, Void, Void> {

    final VIPManager vipManager;

    private final Context mContext;

    public UpdateVIPAddressTask(VIPManager manager, Context context, Tracker tracker) {
        super(tracker);
        vipManager = manager;

        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        vipManager.refreshVipAddresses(mContext);
        VIPManager.sInitialized = true;
        return null;
    }
}
