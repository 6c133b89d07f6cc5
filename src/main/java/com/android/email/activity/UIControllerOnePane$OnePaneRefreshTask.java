/*
 * Refreshes mail for the one-pane UI. doInBackground runs off the main thread: it builds a map of
 * mailboxes to refresh and updates the account state. onPostExecute then runs on the UI thread and
 * asks the refresh manager to refresh each mapped mailbox. It may also refresh the account's
 * mailbox list. The map field is written in the background step and read in the result step, so
 * the two must run in that order.
 */
package com.android.email.activity;

import android.content.Context;

import com.android.email.RefreshManager$RefreshTask;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@VisibleForTesting
class UIControllerOnePane$OnePaneRefreshTask
            extends RefreshManager$RefreshTask {
    /**
     * Starts empty, so the result step has nothing to iterate when doInBackground returns early.
     */
    private HashMap pendingRefreshes = new HashMap();

    public UIControllerOnePane$OnePaneRefreshTask(EmailAsyncTask.Tracker tracker, Context context, long accountId, long mailboxId) {
        super(tracker, context, accountId, mailboxId);
    }

    protected void onRefreshResult(Boolean result) {
        // A null result skips both refreshes, while false still allows the mailbox-list refresh
        // below.
        if (result != null) {
            if (result) {
                for (Map.Entry entry : (Set<Map.Entry>) this.pendingRefreshes.entrySet()) {
                    this.mRefreshManager.refreshMailbox((Long) entry.getValue(), (Long) entry.getKey(), true);
                }
            }
            if (shouldRefreshMailboxList()) {
                this.mRefreshManager.refreshMailboxList(this.mAccountId);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onRefreshResult(result);
    }

    protected Boolean doInBackground(Void... params) {
        boolean hasPending = false;
        // With either id at -1 nothing is looked up and false is returned, leaving the map empty.
        if (this.mAccountId == -1 || this.mMailboxId == -1) {
            return Boolean.valueOf(hasPending);
        }
        this.pendingRefreshes = UIControllerOnePane$OnePaneRefreshTask.getMailboxMap(this.mContext, this.mAccountId, this.mMailboxId);
        updateAccountState(this.mContext, this.mAccountId);
        if (!this.pendingRefreshes.isEmpty()) {
            hasPending = true;
        }
        return Boolean.valueOf(hasPending);
    }

    @VisibleForTesting
    boolean shouldRefreshMailboxList() {
        // Needs an account id other than -1 and the fixed large id, and no refresh already running
        // for that account. The last list refresh time plus 30000 must also not exceed the clock.
        // Example: last refresh 100000 and clock 120000 give 130000 > 120000, so the result is
        // false.
        return this.mAccountId != -1 && this.mAccountId != 1152921504606846976L && !this.mRefreshManager.isRefreshing(this.mAccountId) && this.mRefreshManager.getLastMailboxListRefreshTime(this.mAccountId) + 30000 <= this.mClock.getTime();
    }

}
