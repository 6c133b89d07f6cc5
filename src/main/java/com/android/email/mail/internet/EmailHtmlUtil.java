package com.android.email.mail.internet;

import android.text.TextUtils;

/**
 * Turns plain message text into HTML that shows the same.
 */
public class EmailHtmlUtil {
    private EmailHtmlUtil() {
    }

    /** Escapes the text and keeps its line breaks. */
    public static String textToHtml(String text) {
        return TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>");
    }
}
