/*
 * Fills the quote web view with the quoted HTML once the attachments are loaded. If the held text
 * names an existing file, the file's contents replace it, and inline cid references are then
 * rewritten to attachment content Uris before loading. The compose screen is held weakly, so a
 * screen that has already been collected is not kept alive and no view is touched.
 */
package com.android.email.activity;

import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.utility.Utility;

import java.io.File;
import java.lang.ref.WeakReference;

class MessageCompose$InlineImageLoadedCallback implements MessageCompose$AttachmentLoadedCallback {
    WeakReference composeRef;
    String mText;

    public MessageCompose$InlineImageLoadedCallback(MessageCompose compose, String text) {
        composeRef = new WeakReference(compose);
        mText = text;
    }

    @Override
    public void onAttachmentsLoaded(EmailContent$Attachment[] attachments) {
        MessageCompose compose = (MessageCompose) composeRef.get();
        File file = new File(mText);
        // mText is first treated as a file path; if no such file exists, the text itself is used
        // as the HTML.
        if (file.exists()) {
            mText = Utility.readFileContent(file, true);
            // An empty read is reported with a toast, and the empty text is still passed on to the
            // view.
            if (mText.equals("") && compose != null) {
                Utility.postToast(compose.getApplicationContext(), compose.getApplicationContext().getResources().getString(R.string.message_open_failed));
            }
        }
        if (compose != null) {
            // Replace inline "cid:" references with the loaded attachment locations
            for (EmailContent$Attachment part : attachments) {
                if (part.mContentId != null && part.mContentUri != null) {
                    try {
                        // Each "cid:<id>" occurrence becomes the attachment's content Uri. The
                        // match and replacement are literal strings; a failure is logged and
                        // only that part is skipped.
                        mText = mText.replace("cid:" + part.mContentId, part.mContentUri);
                    } catch (Exception e) {
                        EmailLog.e("MessageCompose", "onAttachmentLoaded occur exception : " + e);
                    }
                }
            }
            if (compose.mQuoteWebView != null) {
                compose.mQuoteWebView.loadEmail(mText);
            }
        }
    }
}
