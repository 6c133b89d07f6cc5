/*
 * Two mechanisms sit side by side. getActiveElementIds looks up a string array resource by name at
 * run time. Each is/set pair reads or writes one boolean preference whose key joins a fixed kind
 * string to the element's name. A key that was never stored counts as highlighted. Because each
 * pair fixes its own kind, a menu name and a menu description with the same text get separate
 * entries.
 */
package com.android.email.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Marks what is new in this version (menu items, action mode items, list footer views,
 * preferences) until the user has seen it. The names of each kind are the string array named
 * "feature_highlight_" + kind; the ones seen are kept in a preference file, which
 * clearHighlightState empties so that everything is shown as new again.
 */
public class FeatureHighlightUtilities {
    private static final String PREFS_NAME = "feature_highlight";

    public static HashSet<String> getActiveElementIds(Context context, String kind) {
        // getIdentifier returns 0 when the package has no array of that name, for example kind
        // "foo" with no feature_highlight_foo array; the method then returns an empty set rather
        // than throwing.
        int id = context.getResources().getIdentifier("feature_highlight_" + kind, "array",
                context.getPackageName());
        // A HashSet drops any name listed twice in the array.
        HashSet<String> names = new HashSet<>();
        if (id != 0) {
            names.addAll(Arrays.asList(context.getResources().getStringArray(id)));
        }
        return names;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isHighlighted(Context context, String kind, String name) {
        // The default of true makes an element new until false is stored for it; menu item
        // "search" is looked up under the key "menu_item_name:search".
        return prefs(context).getBoolean(kind + ":" + name, true);
    }

    private static void setHighlighted(Context context, String kind, String name, boolean on) {
        // apply updates the in-memory preferences at once and writes the file asynchronously, so a
        // read right after this call already sees the new value.
        prefs(context).edit().putBoolean(kind + ":" + name, on).apply();
    }

    public static boolean isNewMenuItem(Context context, String name) {
        return isHighlighted(context, "menu_item_name", name);
    }

    public static void setMenuItemHighlighted(Context context, String name, boolean on) {
        setHighlighted(context, "menu_item_name", name, on);
    }

    public static boolean isNewMenuDescription(Context context, String description) {
        return isHighlighted(context, "menu_item_content_description", description);
    }

    public static void setMenuDescriptionHighlighted(Context context, String description,
            boolean on) {
        setHighlighted(context, "menu_item_content_description", description, on);
    }

    public static boolean shouldShowActionModeMenuItemName(Context context, String name) {
        return isHighlighted(context, "action_mode_menu_item_name", name);
    }

    public static void setActionModeMenuItemHighlighted(Context context, String name, boolean on) {
        setHighlighted(context, "action_mode_menu_item_name", name, on);
    }

    public static boolean shouldShowFooterViewName(Context context, String name) {
        return isHighlighted(context, "footer_view_name", name);
    }

    public static void setFooterViewNameHighlighted(Context context, String name, boolean on) {
        setHighlighted(context, "footer_view_name", name, on);
    }

    public static boolean shouldShowPreferenceKey(Context context, String key) {
        return isHighlighted(context, "preference_key", key);
    }

    public static void setPreferenceKeyHighlighted(Context context, String key, boolean on) {
        setHighlighted(context, "preference_key", key, on);
    }

    public static void clearHighlightState(Context context) {
        // One clear removes the keys of every kind at once, so every lookup falls back to its true
        // default.
        prefs(context).edit().clear().apply();
    }
}
