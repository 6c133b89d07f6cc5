package com.android.email;

import com.android.emailcommon.mail.MessagingException;

import java.util.ArrayList;

/**
 * Callbacks for the Controller's server jobs. A null MessagingException means success; progress
 * runs from 0 (started) to 100 (done), and an error ends a job at progress 0. A subclass
 * overrides the callbacks it wants; the others are ignored.
 */
public abstract class Controller$Result {

    public Controller$Result() {
    }

    /** The account's folder list was read from the server into its mailboxes. */
    public void updateMailboxListCallback(MessagingException result, long accountId,
            int progress) {
    }

    /** A mailbox was synchronized; addedMessages holds the ids of the new local messages. */
    public void updateMailboxCallback(MessagingException result, long accountId, long mailboxId,
            int progress, int numNewMessages, ArrayList<Long> addedMessages) {
    }

    /**
     * A whole message was downloaded. A messageId of -1 reports a mailbox-level failure that
     * came before any message.
     */
    public void onFetchComplete(MessagingException result, long mailboxId, long messageId) {
    }

    /** An attachment's content was downloaded. */
    public void loadAttachmentCallback(MessagingException result, long accountId,
            long messageId, long attachmentId, int progress) {
    }

    /** A message of the outbox was sent; messageId -1 reports the end of the whole outbox run. */
    public void sendMailCallback(MessagingException result, long accountId, long messageId,
            int progress) {
    }

    /** Out of office settings were loaded (requestType 1) or applied (2). */
    public void settingOofCallback(MessagingException result, long accountId, int requestType) {
    }
}
