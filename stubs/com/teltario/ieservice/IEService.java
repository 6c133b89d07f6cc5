// Stand-in for the maker's attachment-detection app (package com.teltario.ieservice, not served):
// its bound service answering IEEmailService. It reads the mail's text out of the HTML and finds
// the words with which a writer mentions an attachment.
package com.teltario.ieservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IEService extends Service {
    private static final Pattern MENTION = Pattern.compile(
            "\\b(attach(ed|es|ing|ment|ments)?|enclosed?)\\b", Pattern.CASE_INSENSITIVE);

    private final IEEmailService.Stub mBinder = new IEEmailService.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean isHasAttachment(String html) {
            return html != null && MENTION.matcher(text(html)).find();
        }

        @Override
        public String getHighlightedHtml(String html, HtmlTags tags) {
            if (html == null || tags == null) {
                return html;
            }
            Matcher m = MENTION.matcher(html);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(out, Matcher.quoteReplacement(
                        tags.attachment_startTag + m.group() + tags.attachment_endTag));
            }
            return m.appendTail(out).toString();
        }
    };

    /** The text of the HTML: tags dropped, the few entities a mail body holds decoded. */
    static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
