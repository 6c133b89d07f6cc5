package com.android.emailcommon.utility;

import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;

import java.util.ArrayList;

/**
 * Turns the viewable parts of a MIME message into the text and html of its Body row.
 */
public class ConversionUtilities {
    /**
     * The html parts, joined, become the body's html and the others its text; the message's
     * snippet is made from them.
     */
    public static void updateBodyFields(EmailContent$Body body, EmailContent$Message message,
            ArrayList<Part> viewables) throws MessagingException {
        String text = null;
        String html = null;
        for (Part part : viewables) {
            String content = MimeUtility.getTextFromPart(part);
            if (content == null) {
                continue;
            }
            if ("text/html".equalsIgnoreCase(part.getMimeType())) {
                html = html == null ? content : html + content;
            } else {
                text = text == null ? content : text + content;
            }
        }
        body.mTextContent = text;
        body.mHtmlContent = html;
        message.updateSnippet(text, html);
    }
}
