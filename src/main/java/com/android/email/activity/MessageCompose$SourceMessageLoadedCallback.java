/*
 * Works in two steps. onMessageLoaded stores the loaded message as the compose screen's source,
 * with its body's HTML and text copied in. When views are to be restored, it also fills the form
 * and starts loadAttachments with this object as the callback. onAttachmentsLoaded then records
 * the attachments. A failed load shows a toast and closes the screen.
 */
package com.android.email.activity;

import android.text.TextUtils;

import com.android.email.R;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The message being replied to or forwarded was loaded: it becomes the source, fills the
 * recipients and subject, shows its text as the quote and, for a forward, brings its
 * attachments. A wearable reply word starts the body.
 */
class MessageCompose$SourceMessageLoadedCallback implements MessageCompose$OnMessageLoadHandler,
        MessageCompose$AttachmentLoadedCallback {
    final MessageCompose compose;
    private final boolean restoreViews;
    private final CharSequence replyWord;

    MessageCompose$SourceMessageLoadedCallback(MessageCompose compose, boolean restoreViews,
            CharSequence replyWord) {
        this.compose = compose;
        this.restoreViews = restoreViews;
        this.replyWord = replyWord;
    }

    @Override
    public void onMessageLoaded(EmailContent$Message message, EmailContent$Body body) {
        // The body's content is copied onto the message because the quote, chip lookup and
        // quoted-text check below read it from the message.
        message.mHtml = body.mHtmlContent;
        message.mText = body.mTextContent;
        compose.mSourceMessage = message;
        // Without restoreViews only the source is kept; the form and attachments are left as they
        // are.
        if (!restoreViews) {
            return;
        }
        compose.processSourceMessage(message, compose.mAccount);
        compose.setInitialComposeText(replyWord, compose.mAccount == null ? null : compose.mAccount.mSignature);
        compose.resolveChipRecipient(message.mId, message.mText, message.mHtml);
        // The quote shows only when the source has text or HTML; with both empty it stays hidden.
        compose.setQuotedTextShown(!TextUtils.isEmpty(message.mText) || !TextUtils.isEmpty(message.mHtml), false);
        compose.loadAttachments(message.mId, compose.mAccount, this);
    }

    @Override
    public void onLoadFailed() {
        Utility.showToast(compose, R.string.message_open_failed);
        compose.finish();
    }

    @Override
    public void onAttachmentsLoaded(EmailContent$Attachment[] attachments) {
        compose.mSourceAttachments = new ArrayList<>(Arrays.asList(attachments));
        // Attachments are always recorded, but only a forward runs the source processing again to
        // take them in.
        if (compose.isForward()) {
            compose.processSourceMessageIfNeeded();
        }
    }
}
