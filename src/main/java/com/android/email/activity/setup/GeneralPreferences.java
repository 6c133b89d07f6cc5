/*
 * Shows the general email settings screen and writes each change straight into the app's
 * Preferences store. onResume calls loadPreferences, which looks up each preference in the XML,
 * seeds it from the store, registers this fragment as the change listener, hides entries that do
 * not apply, and picks a highlight or plain row layout for each feature key. onPreferenceChange
 * then dispatches on the preference key to the matching setter. The preferences field, the typed
 * preference fields and mHighlightKeys are all set in loadPreferences, so the change and click
 * handlers rely on at least one resume having run first. A click on a highlighted preference
 * clears its highlight while keeping the list's scroll position.
 */
package com.android.email.activity.setup;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.UiUtilities;
import com.android.email.provider.RecentSentProvider;
import com.android.email.utils.FeatureHighlightUtilities;
import com.android.email.utils.Utils;
import com.android.email.wear.WearEmailControllerService;
import com.android.emailcommon.utility.Utility;
import com.teltario.pimcommon.AMAXReflector;

import java.util.HashSet;

/**
 * Fragment showing the general email preferences.
 */
public class GeneralPreferences extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private Preferences preferences;
    private ListPreference autoAdvancePref;
    private CheckBoxPreference recordSentAddressPref;

    private CheckBoxPreference backPressPref;
    private CheckBoxPreference vipFilterPref;
    private CheckBoxPreference darkThemePref;
    private CustomFontSizeListPreference fontSizePref;
    private Context mAppContext;
    /**
     * Null until the first loadPreferences; onPreferenceTreeClick checks for this before using it.
     */
    private HashSet<String> mHighlightKeys;
    private Preference mHighlightPreference;
    private ListPreference wearableInboxPref;

    /**
     * Called to do initial creation of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before the XML is inflated, so that the preferences built from
        // it read and write that named file.
        getPreferenceManager().setSharedPreferencesName("AndroidMail.Main");
        addPreferencesFromResource(R.xml.general_preferences);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        return UiUtilities.decorateView(getActivity(), result);
    }

    /**
     * Reloads the preferences into the UI each time the fragment resumes.
     */
    @Override
    public void onResume() {
        loadPreferences();
        super.onResume();
    }

    /**
     * Clear all cached contact recent sent address in RecentSentProvider.
     */
    private void clearRecentSentAddresses(final Context context) {
        // The clearing runs on a new thread, off the UI thread that calls onPreferenceChange.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentProviderClient providerClient = context.getContentResolver()
                        .acquireContentProviderClient("com.teltario.email.directory.provider");
                // getLocalContentProvider is non-null only when the provider runs in this process,
                // and instanceof is false for null, so clearAll runs only in that case.
                ContentProvider localProvider = providerClient.getLocalContentProvider();
                if (localProvider instanceof RecentSentProvider) {
                    ((RecentSentProvider)localProvider).clearAll();
                }
                providerClient.release();
            }
        }).start();
    }

    /**
     * Helper to load the original prefs into the UI.
     */
    private void loadPreferences() {
        preferences = Preferences.getInstance(getActivity());

        autoAdvancePref = (ListPreference) findPreference("auto_advance");
        // The store keeps auto-advance as an index into the list's entries, not as a value string.
        autoAdvancePref.setValueIndex(preferences.getAutoAdvance());
        autoAdvancePref.setOnPreferenceChangeListener(this);

        recordSentAddressPref = (CheckBoxPreference) findPreference("record_sent_address");
        recordSentAddressPref.setChecked(preferences.isRecentSentEnabled());
        recordSentAddressPref.setOnPreferenceChangeListener(this);

        backPressPref = (CheckBoxPreference)findPreference("emailActivity_back_press_flag");
        backPressPref.setChecked(preferences.isEmailActivityBackPressFlagEnabled());
        backPressPref.setOnPreferenceChangeListener(this);

        vipFilterPref = (CheckBoxPreference)findPreference("vip_notification_filter_flag");
        if (null != vipFilterPref) {
            vipFilterPref.setChecked(preferences.isVipNotificationFilterEnabled());
            vipFilterPref.setOnPreferenceChangeListener(this);
            // The listener is wired first, and on non-vendor devices the checkbox is then taken
            // out of the general category.
            if (!Utility.isVendorDevice()) {
                PreferenceCategory generalCategory =
                        (PreferenceCategory)findPreference("category_general_preferences");
                generalCategory.removePreference(vipFilterPref);
            }
        }

        fontSizePref = (CustomFontSizeListPreference)findPreference("text_message_font_size");
        fontSizePref.setOnPreferenceChangeListener(this);
        String fontSizeValue = preferences.getPreferenceString("text_message_font_size");
        int fontSizeIndex = fontSizePref.findIndexOfValue(fontSizeValue);
        // The summary shows the display label whose entry value matches the stored font size
        // string.
        fontSizePref.setSummary(fontSizePref.getEntries()[fontSizeIndex]);

        wearableInboxPref = (ListPreference) findPreference("wearable_inbox_mode");
        wearableInboxPref.setOnPreferenceChangeListener(this);
        int mode = preferences.getWearableInboxMsgMode();
        // The stored mode doubles as an index: it selects the list value, and the summary shows
        // the entry value at that index, not its label.
        wearableInboxPref.setSummary(wearableInboxPref.getEntryValues()[mode]);
        wearableInboxPref.setValueIndex(mode);

        mAppContext = getActivity().getApplicationContext();
        mHighlightKeys = FeatureHighlightUtilities.getActiveElementIds(mAppContext,
                "preference_key");
        // mHighlightPreference serves as scratch here; each highlight key found in this screen
        // gets the highlight layout or the plain one, depending on whether it should still be
        // shown.
        for (String key : mHighlightKeys) {
            mHighlightPreference = findPreference(key);
            if (mHighlightPreference != null) {
                if (FeatureHighlightUtilities.shouldShowPreferenceKey(mAppContext, key)) {
                    mHighlightPreference.setLayoutResource(R.layout.preference_text);
                } else {
                    mHighlightPreference.setLayoutResource(R.layout.preference_text_nohighlight);
                }
            }
        }

        darkThemePref = (CheckBoxPreference) findPreference("apply_dark_theme_flag");
        if (null != darkThemePref) {
            darkThemePref.setChecked(preferences.isApplyDarkThemeFlagEnabled());
            darkThemePref.setOnPreferenceChangeListener(this);
            // Dark theme is hidden on API 17 (JELLY_BEAN_MR1) and lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                PreferenceCategory displayCategory =
                        (PreferenceCategory)findPreference("category_display_preferences");
                displayCategory.removePreference(darkThemePref);
            }
        }

        // The list is fetched by reflection, so it may be null.
        final ListView view = (ListView) AMAXReflector.invokeMethod("getListView", this);
        Utils.marqueeTitles(view);
        if (view != null) {
            // Each finger lift re-applies marquee titles; returning false leaves scrolling and
            // clicks to the list.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        Utils.marqueeTitles(view);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Called when the original preference has been modified. We
     * immediately write the value to preferences.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the framework persist the new value; unknown keys return false,
        // which rejects it.
        boolean result = true;

        String key = preference.getKey();

        if ("auto_advance".equals(key)) {
            preferences.setAutoAdvance(autoAdvancePref.findIndexOfValue((String) newValue));
        } else if ("record_sent_address".equals(key)) {
            // The listener runs before the checkbox toggles, so the new state is the inverse of
            // isChecked(): a checked box being tapped stores false. The same holds for the other
            // checkbox branches.
            preferences.setRecentSentEnabled(!recordSentAddressPref.isChecked());
            if (preferences.isRecentSentEnabled()) {
                // History is cleared when the setting is turned on, after the store has been
                // updated.
                clearRecentSentAddresses(getActivity());
            }
        } else if ("emailActivity_back_press_flag".equals(key)) {
            preferences.setEmailActivityBackPressFlagEnabled(!backPressPref.isChecked());
        } else if ("vip_notification_filter_flag".equals(key)) {
            preferences.setVipNotificationFilterEnabled(!vipFilterPref.isChecked());
        } else if ("text_message_font_size".equals(key)) {
            // Only the summary is updated here; the value itself is saved by the framework because
            // result stays true.
            String value = newValue.toString();
            int fontSizeIndex = fontSizePref.findIndexOfValue(value);
            fontSizePref.setSummary(fontSizePref.getEntries()[fontSizeIndex]);
        } else if ("apply_dark_theme_flag".equals(key)) {
            preferences.setApplyDarkThemeFlagEnabled(!darkThemePref.isChecked());
        } else if ("wearable_inbox_mode".equals(key)) {
            // The chosen value becomes an index, which is stored and then used for the summary,
            // matching how loadPreferences reads the mode back.
            int index = wearableInboxPref.findIndexOfValue((String) newValue);
            preferences.setWearableInboxMsgMode(index);
            wearableInboxPref.setSummary(wearableInboxPref.getEntryValues()[index]);

            // Starts the wearable service with an extra marking a filter change, so it can react
            // to the new mode.
            Intent serviceIntent = new Intent(mAppContext, WearEmailControllerService.class);
            serviceIntent.putExtra("create_service_mode", "setting_changed_filter");
            mAppContext.startService(serviceIntent);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        boolean retval;
        // With no attached activity the click is not handled.
        if (getActivity() == null) {
            retval = false;
        } else {
            String key = preference.getKey();

            // Preserve the scroll position across the relayout below
            final ListView view = (ListView) AMAXReflector.invokeMethod("getListView", this);
            Utils.marqueeTitles(view);
            // Saves the first visible row and its pixel offset; for example, row 3 scrolled 20
            // pixels off the top gives index 3 and top -20, restored by setSelectionFromTop below.
            int index = (view == null) ? 0 : view.getFirstVisiblePosition();
            View v = (view == null) ? null : view.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            if (view != null) {
                // Dropping the child views makes the list rebuild its rows, so the changed layout
                // resource takes effect.
                view.removeAllViewsInLayout();
            }

            if (mHighlightKeys != null) {
                // Once clicked, a highlighted key gets the plain layout and its stored flag is
                // cleared, so the next loadPreferences also shows it without a highlight.
                if (mHighlightKeys.contains(key)) {
                    mHighlightPreference = findPreference(key);
                    mHighlightPreference.setLayoutResource(R.layout.preference_text_nohighlight);
                    FeatureHighlightUtilities.setPreferenceKeyHighlighted(mAppContext, key, false);
                }
            }

            if (view != null) {
                view.requestLayout();
                view.setSelectionFromTop(index, top);
            }

            // For every key, the result comes from the superclass's click handling.
            if (key.equals("about")) {
                retval = super.onPreferenceTreeClick(preferenceScreen, preference);
            } else {
                retval = super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }
        return retval;
    }
}
