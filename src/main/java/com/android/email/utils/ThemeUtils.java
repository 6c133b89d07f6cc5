package com.android.email.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;

import com.android.email.R;

/**
 * The app's two themes, default (light) and dark, and the colours of the one in use.
 */
public class ThemeUtils {
    public static final String DEFAULT_THEME = "com.android.email.utils.defaultTheme";
    public static final String DARK_THEME = "com.android.email.utils.darkTheme";

    /** The theme in use, DEFAULT_THEME or DARK_THEME. */
    public static String currentTheme = DEFAULT_THEME;
    /** Raised when the theme preference changes and until a screen applies it again. */
    public static boolean themeUpdated = true;

    private static int sTextColor = 0xff000000;
    private static int sBackgroundColor = 0xffffffff;

    public static boolean isDarkTheme() {
        return DARK_THEME.equals(currentTheme);
    }

    /** Sets the current theme on the activity and takes its text and background colours. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(isDarkTheme() ? R.style.EmailTheme_Dark : R.style.EmailTheme);
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.textColorPrimary, android.R.attr.colorBackground});
        sTextColor = a.getColor(0, sTextColor);
        sBackgroundColor = a.getColor(1, sBackgroundColor);
        a.recycle();
    }

    public static int getTextColor() {
        return sTextColor;
    }

    public static int getBackgroundColor() {
        return sBackgroundColor;
    }

    /** A colour resource as the current theme of the context gives it. */
    public static int getColor2(Context context, int colorResId) {
        return context.getResources().getColor(colorResId, context.getTheme());
    }

    /** The colour resource of the status bar strip in the current theme. */
    public static int getPrimaryColorResId() {
        return isDarkTheme() ? R.color.primary_color_dark : R.color.primary_color;
    }

    /** A javascript: URL that gives a loaded message page the theme's colours. */
    public static String getHighlightCss() {
        return "javascript:(function(){var s=document.body.style;"
                + "s.backgroundColor='" + cssColor(sBackgroundColor) + "';"
                + "s.color='" + cssColor(sTextColor) + "';})()";
    }

    private static String cssColor(int color) {
        return String.format("#%06x", color & 0xffffff);
    }
}
