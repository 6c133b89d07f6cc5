/*
 * Drives ThemeUtils through its static currentTheme field, switching an activity to the dark theme
 * and back, and checks the colours applyTheme derives. The field is static and outlives a test, so
 * the @After method restores the default for the tests that follow.
 */
package com.android.email.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.android.email.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
    @After
    public void backToDefault() {
        ThemeUtils.currentTheme = ThemeUtils.DEFAULT_THEME;
    }

    /** The dark theme gives light text on a dark background, and the message page gets them. */
    @Test
    public void darkThemeColours() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ThemeUtils.currentTheme = ThemeUtils.DARK_THEME;
        ThemeUtils.applyTheme(activity);

        assertTrue(ThemeUtils.isDarkTheme());
        assertTrue(Color.luminance(ThemeUtils.getTextColor())
                > Color.luminance(ThemeUtils.getBackgroundColor()));
        assertEquals(R.color.primary_color_dark, ThemeUtils.getPrimaryColorResId());
        // The mask drops the alpha byte and %06x gives six lowercase hex digits, so an opaque
        // 0xff121212 would be looked for as #121212 in the CSS.
        assertTrue(ThemeUtils.getHighlightCss().contains(
                String.format("#%06x", ThemeUtils.getBackgroundColor() & 0xffffff)));

        // Switching back and applying again checks that applyTheme recomputes the colours instead
        // of keeping the dark ones.
        ThemeUtils.currentTheme = ThemeUtils.DEFAULT_THEME;
        ThemeUtils.applyTheme(activity);
        assertTrue(Color.luminance(ThemeUtils.getTextColor())
                < Color.luminance(ThemeUtils.getBackgroundColor()));
    }
}
