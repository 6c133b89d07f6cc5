/*
 * Background loader that checks the messages to be moved and returns the single account and source
 * mailbox they belong to. checkMessages walks the ids in order and stops at the first problem: an
 * account that is missing or cannot move messages, messages from different accounts, or a source
 * mailbox that is missing or cannot have messages moved out. On each such stop it shows a toast
 * and returns -1 for both ids. Starting cancels any running load and forces a fresh one; stopping
 * and resetting cancel it.
 */
package com.android.email.activity;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;

/**
 * Loader to validate and pick out information needed to display the list of
 * Mailboxes
 */
class MoveMessageToActivity$MessageChecker extends
        AsyncTaskLoader<MoveMessageToActivity$IdContainer> {
    private final Activity mActivity;
    private final long[] messageIds;

    public MoveMessageToActivity$MessageChecker(Activity activity, long[] messageIds) {
        super(activity);
        mActivity = activity;
        this.messageIds = messageIds;
    }

    public MoveMessageToActivity$IdContainer checkMessages() {
        final Context context = getContext();
        // -1 means no id found yet; it is also the failure value the callback tests for.
        long accountId = -1;
        long mailboxId = -1;
        for (long messageId : messageIds) {
            EmailContent$Message message = EmailContent$Message.restoreMessageWithId(context, messageId);
            // Ids with no stored message are skipped, so if no id resolves, both ids stay -1.
            if (message == null) {
                // TODO: Warn when this happens?
                continue;
            }
            // The first message found fixes the account; every later message must have the same
            // account key.
            if (accountId == -1) {
                accountId = message.mAccountKey;
                Account account = Account.restoreAccountWithId(context, accountId);
                if (account == null || !account.supportsMoveMessages(context)) {
                    Utility.showToast(mActivity, R.string.cannot_move_message_account_not_ready);
                    accountId = -1;
                    mailboxId = -1;
                    break;
                }
            } else {
                if (message.mAccountKey != accountId) {
                    Utility.showToast(mActivity,
                            R.string.cannot_move_message_messages_must_be_same_account);
                    accountId = -1;
                    mailboxId = -1;
                    break;
                }
            }
            // Each message's own mailbox is checked, but mailboxes are not compared with one
            // another. mailboxId ends up as the mailbox of the last message checked.
            mailboxId = message.mMailboxKey;
            Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
            if (mailbox == null || !mailbox.canHaveMessagesMoved()) {
                Utility.showToast(mActivity, R.string.cannot_move_messages_from_these_folders);
                mailboxId = -1;
                accountId = -1;
                break;
            }
        }
        return new MoveMessageToActivity$IdContainer(accountId, mailboxId);
    }

    @Override
    public MoveMessageToActivity$IdContainer loadInBackground() {
        return checkMessages();
    }

    @Override
    protected void onReset() {
        stopLoading();
    }

    @Override
    protected void onStartLoading() {
        // Cancelling before forceLoad means each start reruns the check instead of waiting on an
        // earlier run.
        cancelLoad();
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
