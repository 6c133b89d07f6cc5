package com.android.email.activity;

import android.content.ContentUris;

import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.utility.AttachmentUtilities;

/**
 * Deletes an attachment that was already saved with the draft, with its cached copy.
 */
class MessageCompose$DeleteAttachmentRunnable implements Runnable {
    final MessageCompose compose;
    private final long attachmentId;
    private final EmailContent$Attachment attachment;

    MessageCompose$DeleteAttachmentRunnable(MessageCompose compose, long attachmentId,
            EmailContent$Attachment attachment) {
        this.compose = compose;
        this.attachmentId = attachmentId;
        this.attachment = attachment;
    }

    @Override
    public void run() {
        compose.getContentResolver().delete(
                ContentUris.withAppendedId(EmailContent$Attachment.CONTENT_URI, attachmentId), null, null);
        AttachmentUtilities.deleteCachedFile(compose.getApplicationContext(), attachment.mContentUri);
    }
}
