/*
 * Checks that Preferences setters write to the shared preference file and read back the same, set
 * ThemeUtils' theme flag when the dark theme changes, and count each choice by name.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.email.utils.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /** What the settings write is kept in the preference file and read back the same way. */
    @Test
    public void keepsWhatSettingsWrite() {
        Context app = RuntimeEnvironment.getApplication();
        // The shared preference file is reached through the application, which must be the app's
        // Email class.
        assertTrue(app instanceof Email);
        Preferences prefs = Preferences.getInstance(app);
        SharedPreferences file = Preferences.getSharedPreferences(app);

        // A key that is absent reads as "20" rather than null.
        assertEquals("20", prefs.getPreferenceString("no_such_key"));
        int senderViews = prefs.getCount("Sender view");
        // The counts are read before the setters run, so the +1 checks below hold even if earlier
        // tests counted the same choices.
        int flaggedSorts = prefs.getCount("Flagged");
        prefs.putString2("text_message_font_size", "24");
        prefs.setGroupingDisplay(2);
        prefs.setMessageSortMode(5);
        prefs.setSearchFilterType(1);
        // The flag is cleared first, so the assertion below shows that this setter set it.
        ThemeUtils.themeUpdated = false;
        prefs.setApplyDarkThemeFlagEnabled(true);

        assertEquals("24", file.getString("text_message_font_size", null));
        assertEquals(2, file.getInt("GroupingDisplay", -1));
        assertEquals(5, prefs.getMessageSortMode());
        assertEquals(1, prefs.getSearchFilterType());
        assertTrue(prefs.isApplyDarkThemeFlagEnabled());
        // A theme change makes screens apply the theme again.
        assertTrue(ThemeUtils.themeUpdated);
        // Each choice is also counted by name.
        assertEquals(senderViews + 1, prefs.getCount("Sender view"));
        assertEquals(flaggedSorts + 1, prefs.getCount("Flagged"));
        // The dark theme is switched off again because Preferences outlive the test.
        prefs.setApplyDarkThemeFlagEnabled(false);
    }
}
