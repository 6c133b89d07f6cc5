/*
 * Callback that receives the attachment array once loading finishes; InlineImageLoadedCallback
 * implements it.
 */
package com.android.email.activity;

import com.android.emailcommon.provider.EmailContent$Attachment;

interface MessageCompose$AttachmentLoadedCallback {
    void onAttachmentsLoaded(EmailContent$Attachment[] attachments);
}
