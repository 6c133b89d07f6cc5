/*
 * Decides on a worker thread which mailboxes to refresh for the given account and mailbox ids,
 * then asks RefreshManager on the main thread to refresh each. The map lives in a field so the
 * result built in doInBackground is there for onPostExecute.
 */
package com.android.email.service;

import android.content.Context;

import com.android.email.Clock;
import com.android.email.RefreshManager;
import com.android.email.RefreshManager$RefreshTask;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@VisibleForTesting
class AsusWidgetRefreshService$WidgetRefreshTask extends RefreshManager$RefreshTask {
    private HashMap accountMailboxMap;

    public AsusWidgetRefreshService$WidgetRefreshTask(EmailAsyncTask.Tracker tracker, Context context, long accountId, long mailboxId) {
        super(tracker, context, accountId, mailboxId, Clock.INSTANCE, RefreshManager.getInstance(context));
        this.accountMailboxMap = new HashMap();
    }

    /**
     * An id of -1 skips the look-up and reports false; otherwise true means the map has at least
     * one entry.
     */
    protected Boolean doInBackground(Void... params) {
        if (this.mAccountId != -1 && this.mMailboxId != -1) {
            this.accountMailboxMap = getAccountMailboxMap(this.mContext, this.mAccountId, this.mMailboxId);
            Boolean needRefresh = Boolean.valueOf(!this.accountMailboxMap.isEmpty());
            return needRefresh;
        } else {
            return Boolean.valueOf(false);
        }
    }

    @Override
    protected void onPostExecute(Boolean needRefresh) {
        refreshMailboxes(needRefresh);
    }

    protected void refreshMailboxes(Boolean needRefresh) {
        if (needRefresh != null && needRefresh.booleanValue()) {
            // Each entry's value goes in as the first argument and its key as the second; a null
            // or false flag skips the loop.
            for (Map.Entry entry : (Set<Map.Entry>) this.accountMailboxMap.entrySet()) {
                this.mRefreshManager.refreshMailbox((Long) entry.getValue(), ((Long) entry.getKey()).longValue(), true);
            }
        }
    }
}
