package com.android.email.activity;

import com.android.email.R;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.Utility;

/**
 * A draft was loaded for editing: its fields, body parts and attachments go back into the
 * screen, and the message it replies to or forwards is loaded again as the source.
 */
class MessageCompose$DraftLoadedCallback implements MessageCompose$OnMessageLoadHandler,
        MessageCompose$AttachmentLoadedCallback {
    final MessageCompose compose;
    private final boolean restoreViews;
    private final boolean launchedFromHistory;

    MessageCompose$DraftLoadedCallback(MessageCompose compose, boolean restoreViews,
            boolean launchedFromHistory) {
        this.compose = compose;
        this.restoreViews = restoreViews;
        this.launchedFromHistory = launchedFromHistory;
    }

    @Override
    public void onMessageLoaded(EmailContent$Message message, EmailContent$Body body) {
        message.mHtml = body.mHtmlContent;
        message.mText = body.mTextContent;
        message.mHtmlReply = body.mHtmlReply;
        message.mTextReply = body.mTextReply;
        message.mIntroText = body.mIntroText;
        message.mSourceKey = body.mSourceKey;
        compose.mDraftMessage = message;
        compose.processDraftMessage(message, restoreViews);
        compose.loadAttachments(message.mId, compose.mAccount, this);
        if (message.mSourceKey > 0) {
            // Views stay as the draft left them; the source only feeds the reply fields
            new MessageCompose$LoadMessageTask(compose, message.mSourceKey, null,
                    new MessageCompose$SourceMessageLoadedCallback(compose, false, null))
                    .executeSerial((Void[]) null);
        }
    }

    @Override
    public void onLoadFailed() {
        // A draft opened again from the recent apps may have been sent or deleted meanwhile
        if (!launchedFromHistory) {
            Utility.showToast(compose, R.string.message_open_failed);
        }
        compose.finish();
    }

    @Override
    public void onAttachmentsLoaded(EmailContent$Attachment[] attachments) {
        if (restoreViews) {
            for (EmailContent$Attachment attachment : attachments) {
                compose.addAttachment(attachment);
            }
            compose.updateAttachmentSummary();
        }
    }
}
