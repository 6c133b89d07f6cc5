/*
 * Checks in the background which mailboxes of one account need refreshing, then asks the refresh
 * manager to refresh them, the mailbox list and inboxes. doInBackground fills both maps and the
 * skip flag, and handleRefreshResult reads them afterwards, so these fields carry state between
 * the two phases. Each mailbox list and inbox request is also gated by an interval against the
 * manager's last refresh time.
 */
package com.android.email.activity;

import android.content.Context;

import com.android.email.RefreshManager$RefreshTask;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@VisibleForTesting
class UIControllerTwoPane$TwoPaneRefreshTask extends RefreshManager$RefreshTask {
    private HashMap messageToMailboxMap = new HashMap();
    private HashMap inboxMailboxMap = new HashMap();
    private boolean skipInboxRefresh = false;

    public UIControllerTwoPane$TwoPaneRefreshTask (
            EmailAsyncTask.Tracker tracker, Context context, long accountId, long mailboxId) {
        super(tracker, context, accountId, mailboxId);
    }

    @Override
    protected void onPostExecute(Boolean isRefreshNeeded) {
        handleRefreshResult(isRefreshNeeded);
    }

    protected void handleRefreshResult(Boolean isRefreshNeeded) {
        if (isRefreshNeeded == null) {
            return;
        }

        if (isRefreshNeeded) {
            // Entries are passed value first and key second, the same order as the inbox loop
            // below.
            for (Map.Entry entry : (Set<Map.Entry>) messageToMailboxMap.entrySet()) {
                mRefreshManager.refreshMailbox((Long)entry.getValue(), (Long)entry.getKey(), true);
            }
        }

        if (shouldRefreshMailboxList()) {
            mRefreshManager.refreshMailboxList(mAccountId);
        }

        // Inboxes are refreshed only when the background step left the skip flag clear, and each
        // account only once its own interval has passed.
        if (!skipInboxRefresh) {
            for (Map.Entry entry : (Set<Map.Entry>) inboxMailboxMap.entrySet()) {
                long accountId = (Long)entry.getKey();
                if (shouldAutoRefreshInbox(accountId)) {
                    mRefreshManager.refreshMailbox((Long)entry.getValue(), accountId, true);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // With either id -1 both maps stay empty, so only the mailbox list may still be refreshed
        // afterwards.
        if ((mAccountId == -1) || (mMailboxId == -1)) {
            return false;
        }

        // For this account id, inboxes are refreshed only when the mailbox is -5 or -6; otherwise
        // they are skipped for negative mailbox ids or the account's own inbox.
        if (mAccountId == 1152921504606846976L) {
            skipInboxRefresh = (mMailboxId == -5L ||
                    mMailboxId == -6L) ? false : true;
        } else {
            skipInboxRefresh = (mMailboxId < 0)
                    || (mMailboxId == Account.getInboxMailboxId(mContext, mAccountId));
        }

        messageToMailboxMap = getMailboxMap(mContext, mAccountId, mMailboxId);
        if (!skipInboxRefresh) {
            inboxMailboxMap = getMailboxMap(mContext, mAccountId, -2L);
        }

        updateAccountState(mContext, mAccountId);
        return !messageToMailboxMap.isEmpty();
    }

    @VisibleForTesting
    boolean shouldRefreshMailboxList() {
        // Example: last list refresh at 100000 ms and clock at 125000 gives 130000, which is
        // later, so no refresh until the clock reaches 130000.
        return (mAccountId != -1) && (mAccountId != 1152921504606846976L)
                && !mRefreshManager.isMailboxListRefreshing(mAccountId)
                && (mRefreshManager.getLastMailboxListRefreshTime(mAccountId)
                        + 30000L <= mClock.getTime());
    }

    @VisibleForTesting
    boolean shouldAutoRefreshInbox(long accountId) {
        // Uses the 10-second minimum from the controller, and never while that account is already
        // refreshing.
        return !mRefreshManager.isRefreshing(accountId)
                && (mRefreshManager.getLastInboxRefreshTime(accountId)
                        + UIControllerTwoPane.INBOX_AUTO_REFRESH_MIN_INTERVAL <= mClock.getTime());
    }
}
