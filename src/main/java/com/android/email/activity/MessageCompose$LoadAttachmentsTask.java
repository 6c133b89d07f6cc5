/*
 * Reads every attachment row of one message on a background thread through EmailAsyncTask, then
 * passes the array to the callback on the UI thread; the tracker given to the constructor goes to
 * the superclass.
 */
package com.android.email.activity;

import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.utility.EmailAsyncTask;

/**
 * Loads the attachment rows of a message off the UI thread and hands them to the callback.
 */
class MessageCompose$LoadAttachmentsTask extends EmailAsyncTask<Void, Void, EmailContent$Attachment[]> {
    final MessageCompose compose;
    private final long messageId;
    private final MessageCompose$AttachmentLoadedCallback callback;

    MessageCompose$LoadAttachmentsTask(MessageCompose compose, EmailAsyncTask.Tracker tracker,
            long messageId, MessageCompose$AttachmentLoadedCallback callback) {
        super(tracker);
        this.compose = compose;
        this.messageId = messageId;
        this.callback = callback;
    }

    @Override
    protected EmailContent$Attachment[] doInBackground(Void... params) {
        return EmailContent$Attachment.restoreAttachmentsWithMessageId(compose, messageId);
    }

    @Override
    protected void onSuccess(EmailContent$Attachment[] attachments) {
        // A null result from the restore call never reaches the callback, while an empty array is
        // still passed on.
        if (attachments != null) {
            callback.onAttachmentsLoaded(attachments);
        }
    }
}
