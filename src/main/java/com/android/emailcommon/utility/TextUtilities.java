package com.android.emailcommon.utility;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import java.util.Locale;
import java.util.regex.Pattern;

/** Text helpers for message lists: snippets of a body, and search terms marked in a text. */
public class TextUtilities {
    /** The longest snippet kept for a message. */
    static final int MAX_SNIPPET_LENGTH = 200;
    private static final int HIGHLIGHT_COLOR = 0xffffeb3b;
    private static final int HIGHLIGHT_COLOR_DARK = 0xff8d6e00;
    private static final Pattern HIDDEN_HTML = Pattern.compile(
            "<(style|script|head|title)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Plain text as a snippet: runs of white space made one space, at most 200 characters. */
    public static String makeSnippetFromPlainText(String text) {
        if (text == null) {
            return null;
        }
        String snippet = text.replaceAll("\\s+", " ").trim();
        return snippet.length() > MAX_SNIPPET_LENGTH
                ? snippet.substring(0, MAX_SNIPPET_LENGTH) : snippet;
    }

    /** An HTML body as a snippet: the text a reader sees, without styles, scripts or tags. */
    public static String makeSnippetFromHtmlText(String html) {
        if (html == null) {
            return null;
        }
        String visible = HIDDEN_HTML.matcher(html).replaceAll(" ");
        // U+FFFC stands in for images; it is no text.
        return makeSnippetFromPlainText(
                Html.fromHtml(visible).toString().replace('\ufffc', ' '));
    }

    /** A body's text content as a snippet. */
    public static String makeSnippet(String text) {
        return makeSnippetFromPlainText(text);
    }

    /**
     * Marks every occurrence of each word of the query in the text, ignoring case, with a
     * background colour for a light or a dark theme. Spans already on the text are kept.
     */
    public static CharSequence highlightTerms(CharSequence text, String query, boolean darkTheme) {
        SpannableStringBuilder result = new SpannableStringBuilder(text == null ? "" : text);
        if (query == null) {
            return result;
        }
        String plainText = result.toString();
        for (String term : query.trim().toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (term.isEmpty()) {
                continue;
            }
            int start = indexOfIgnoreCase(plainText, term, 0);
            while (start >= 0) {
                result.setSpan(new BackgroundColorSpan(darkTheme ? HIGHLIGHT_COLOR_DARK
                        : HIGHLIGHT_COLOR), start, start + term.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = indexOfIgnoreCase(plainText, term, start + term.length());
            }
        }
        return result;
    }

    /** The first index at or after from where term occurs in text, ignoring case, or -1. */
    private static int indexOfIgnoreCase(String text, String term, int from) {
        for (int i = from; i + term.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, term, 0, term.length())) {
                return i;
            }
        }
        return -1;
    }
}
