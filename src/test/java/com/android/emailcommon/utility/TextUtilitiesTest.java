/*
 * Checks that highlightTerms marks every query word with a BackgroundColorSpan whatever its case,
 * with span offsets taken in the original text, and that makeSnippetFromHtmlText keeps only
 * visible text.
 */
package com.android.emailcommon.utility;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextUtilitiesTest {

    @Test
    public void everyWordOfTheQueryIsMarkedIgnoringCase() {
        Spanned text = (Spanned) TextUtilities.highlightTerms("Lunch plans: lunch at noon",
                "LUNCH noon", false);
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Three spans: "Lunch" at 0, "lunch" at 13 and "noon" at 22; the test takes spans[1] to be
        // the middle one.
        assertEquals(3, spans.length);
        assertEquals(13, text.getSpanStart(spans[1]));
    }

    @Test
    public void marksStayOnTheirWordsAfterALetterThatLowercasesLonger() {
        // "\u0130" lowercases to two chars
        Spanned text = (Spanned) TextUtilities.highlightTerms("\u0130stanbul trip", "trip", false);
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // "trip" starts at 9 in the original, since the capital letter and "stanbul" fill 0 to 7
        // and a space sits at 8; an offset taken from the lowercased copy, one char longer, would
        // be 10.
        assertEquals(9, text.getSpanStart(spans[0]));
    }

    @Test
    public void htmlSnippetKeepsOnlyVisibleText() {
        // The style block and every tag go, and the newline between the blocks ends up as a single
        // space.
        assertEquals("Hello world",
                TextUtilities.makeSnippetFromHtmlText(
                        "<html><head><style>p{color:red}</style></head><body><p>Hello</p>\n"
                                + "<b>world</b></body></html>"));
    }
}
