/*
 * Each callback hands the result to manager.onRefreshDone with the map of running refreshes and
 * the last-refresh record of its kind. Mailbox-list and outbox refreshes are keyed by account and
 * pass -1 as mailbox id, as the Listener expects for a mailbox-list refresh; mailbox refreshes are
 * keyed by mailbox. The outbox has no last-refresh record, so null is passed.
 */
package com.android.email;

import com.android.emailcommon.mail.MessagingException;

import java.util.ArrayList;

/**
 * Takes the Controller's results (on the UI thread) into the RefreshManager's state.
 */
class RefreshManager$ControllerResult extends Controller$Result {
    final RefreshManager manager;

    RefreshManager$ControllerResult(RefreshManager manager) {
        this.manager = manager;
    }

    @Override
    public void updateMailboxListCallback(MessagingException result, long accountId,
            int progress) {
        manager.onRefreshDone(manager.mMailboxListRefreshing, manager.mMailboxListLastRefresh,
                accountId, accountId, -1, result, progress);
    }

    @Override
    public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
            int progress, int numNewMessages, ArrayList<Long> addedMessages) {
        manager.onRefreshDone(manager.mMessageListRefreshing, manager.mMessageListLastRefresh,
                mailboxId, accountId, mailboxId, result, progress);
    }

    @Override
    public void sendMailCallback(MessagingException result, long accountId, long messageId,
            int progress) {
        // One result per message; the run's end comes with messageId -1.
        if (result != null || messageId == -1) {
            manager.onRefreshDone(manager.mOutboxRefreshing, null, accountId, accountId, -1,
                    result, result != null ? 0 : progress);
        }
    }
}
