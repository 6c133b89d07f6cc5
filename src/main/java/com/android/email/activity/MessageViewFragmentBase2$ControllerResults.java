/*
 * Passes Controller results to the message view fragment. A fetch result goes through with its
 * error. A mailbox update is forwarded only when it failed or reached 100 percent, and an
 * attachment load only when it succeeded at 100 percent. The account ids are dropped.
 */
package com.android.email.activity;

import com.android.email.Controller$Result;
import com.android.emailcommon.mail.MessagingException;

/**
 * Tells the message view when the Controller has fetched a message in full or an attachment,
 * or synchronized a mailbox.
 */
class MessageViewFragmentBase2$ControllerResults extends Controller$Result {
    private final MessageViewFragmentBase2 fragment;

    MessageViewFragmentBase2$ControllerResults(MessageViewFragmentBase2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFetchComplete(MessagingException result, long mailboxId, long messageId) {
        fragment.onFetchComplete(result, messageId);
    }

    @Override
    public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
            int progress, int numNewMessages, java.util.ArrayList<Long> addedMessages) {
        // A failure also ends the wait, so the fragment reloads either way; partial progress such
        // as 40 is ignored.
        if (result != null || progress == 100) {
            fragment.onMailboxSynced(mailboxId);
        }
    }

    @Override
    public void loadAttachmentCallback(MessagingException result, long accountId,
            long messageId, long attachmentId, int progress) {
        if (result == null && progress == 100) {
            fragment.onAttachmentLoaded(messageId);
        }
    }
}
