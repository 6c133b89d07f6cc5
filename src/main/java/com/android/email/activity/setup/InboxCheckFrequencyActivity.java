/*
 * Shows and edits an email account's peak-time inbox check settings: which weekdays count as peak
 * days, the peak and off-peak check frequencies, and the peak start and end times. onCreate reads
 * the account from the intent extras and calls initPreferences, which fills the preference entries
 * from the account and wires listeners and time picker dialogs. Listeners update the day bitmask
 * and minute-of-day fields and set the shared hasChanges flag. onPause writes those fields back to
 * the account only when that flag is set. Open dialogs are recorded in onSaveInstanceState and
 * reopened by onCreate.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MenuItem;
import android.widget.TimePicker;

import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.utility.Utility;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InboxCheckFrequencyActivity extends com.android.email.activity.setup.ColorfulPreferenceActivity {
    private final String TAG = "InboxCheckFrequencyActivity";

    /**
     * Bundle keys for whether a time picker was open and for its saved state; onSaveInstanceState
     * writes them and onCreate reads them back.
     */
    private final String startTimeShowingKey = "peak_time_start_time_is_showing";
    private final String endTimeShowingKey = "peak_time_end_time_is showing";
    private final String startTimeStateKey = "start_time_state";
    private final String endTimeStateKey = "end_time_state";
    private com.android.emailcommon.provider.Account account;
    CustomListPreference peakFrequencyPreference;
    CustomListPreference offPeakFrequencyPreference;
    private boolean settingsLoaded;
    /**
     * Static, so it is shared by every instance of this activity; initPreferences resets it and
     * onPause reads it to decide whether to save.
     */
    static boolean hasChanges = false;
    /**
     * Bitmask of peak days, with Monday as 1 up to Sunday as 64 in the order of dayBitValues; for
     * example 65 means Monday and Sunday.
     */
    int peakDaysMask;
    private MultiSelectListPreference peakDaysPreference;
    private CharSequence[] weekdayNames;
    private CharSequence[] shortWeekdayNames;
    private CharSequence[] dayBitValues;
    /**
     * Peak window start and end as minutes since midnight, e.g. 870 for 14:30; static, and read by
     * the dialog listeners, the click listeners and saveSettings2.
     */
    static int peakStartMinutes;
    static int peakEndMinutes;
    static Preference peakStartTimePreference;
    static Preference peakEndTimePreference;
    TimePickerDialog peakStartDialog;
    TimePickerDialog peakEndDialog;

    private TimePickerDialog.OnTimeSetListener startTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Converts the picked time to minutes since midnight: 14:30 gives 14 * 60 + 30
                    // = 870.
                    int minuteOfDay = hourOfDay * 60 + minute;
                    peakStartMinutes = minuteOfDay;

                    // Only hour and minute are set, and the millis are formatted with
                    // FORMAT_SHOW_TIME, so the summary shows just the time of day in the device's
                    // time format.
                    Time time = new Time();
                    time.hour = hourOfDay;
                    time.minute = minute;
                    long millis = time.normalize(false);

                    String timeString = DateUtils.formatDateTime(getBaseContext(), millis, DateUtils.FORMAT_SHOW_TIME);

                    peakStartTimePreference.setSummary(timeString);

                    // Flags the edit so onPause saves the new start minute.
                    hasChanges = true;
                }
            };

    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Same conversion as the start listener; the value lands in peakEndMinutes, which
            // saveSettings2 stores as the peak end minute.
            int minutesOfDay = hourOfDay * 60 + minute;
            peakEndMinutes = minutesOfDay;

            Time time = new Time();
            time.hour = hourOfDay;
            time.minute = minute;
            long millis = time.normalize(false);

            String timeString = DateUtils.formatDateTime(getBaseContext(), millis, DateUtils.FORMAT_SHOW_TIME);
            peakEndTimePreference.setSummary(timeString);

            hasChanges = true;
        }
    };

    /**
     * Only sets hasChanges; neither argument is read.
     */
    final void markSettingChanged(String destinationType, Object sourceSetting) {
        hasChanges = true;
    }

    /**
     * Derives the peak-days summary, the checked items and whether peak frequency is enabled from
     * a bitmask. For each weekday index whose bit from dayBitValues is set in peakDays, that bit's
     * string is checked and the short day name is appended, comma separated after the first.
     * Example: peakDays 5 matches bits 1 and 4, which are indices 0 and 2, giving a summary like
     * "Mon, Wed".
     */
    final void updateDaysSummary(int peakDays) {
        Set<String> checkedWeekdays = new HashSet<String>();
        StringBuilder summaryText = new StringBuilder();

        int daysBitMask[] = new int[7];

        // Parses the bit strings back to ints, so dayBitValues must already be filled by
        // initPreferences when this runs.
        for (int i = 0; i < daysBitMask.length; i++)
            daysBitMask[i] = Integer.parseInt(dayBitValues[i].toString());

        int numberOfSelectedItems = 0;

        for (int i = 0; i < daysBitMask.length; i++) {
            if ((daysBitMask[i] & peakDays) != 0) {
                numberOfSelectedItems++;
                checkedWeekdays.add(String.valueOf(daysBitMask[i]));
                if (numberOfSelectedItems == 1)
                    summaryText.append(shortWeekdayNames[i]);
                else
                    summaryText.append(", " + shortWeekdayNames[i]);

            }
        }

        // Setting the checked values here keeps the list in step with the mask, because the change
        // listener returns false and the framework does not store the selection itself.
        peakDaysPreference.setValues(checkedWeekdays);

        // An empty summary means no day bit is set (mask 0): the empty-days text is shown and the
        // peak frequency preference is disabled.
        if (summaryText.length() != 0) {
            peakDaysPreference.setSummary(summaryText);
            peakFrequencyPreference.setEnabled(true);
        } else {
            peakDaysPreference.setSummary(R.string.settings_empty_peak_days_summary);
            peakFrequencyPreference.setEnabled(false);
        }
    }

    /**
     * Builds all preference entries from the account and wires their listeners. It must run before
     * onResume and onSaveInstanceState, which use the preference fields and dialogs created here.
     */
    private void initPreferences() {
        settingsLoaded = true;
        hasChanges = false;

        if(account.isValid(this)) {}

        // Weekday names
        String[] temp = new DateFormatSymbols().getWeekdays();
        // Reorders the locale's weekday names to start on Monday, so index 0 is Monday and index 6
        // is Sunday, matching the bit order in dayBitValues.
        weekdayNames = new CharSequence[] {
                temp[Calendar.MONDAY], temp[Calendar.TUESDAY], temp[Calendar.WEDNESDAY],
                temp[Calendar.THURSDAY], temp[Calendar.FRIDAY], temp[Calendar.SATURDAY],
                temp[Calendar.SUNDAY]
        };

        // Short weekday names
        temp = new DateFormatSymbols().getShortWeekdays();
        shortWeekdayNames = new CharSequence[] {
                temp[Calendar.MONDAY], temp[Calendar.TUESDAY], temp[Calendar.WEDNESDAY],
                temp[Calendar.THURSDAY], temp[Calendar.FRIDAY], temp[Calendar.SATURDAY],
                temp[Calendar.SUNDAY]
        };

        // String identifiers of weekday bit masks
        dayBitValues = new CharSequence[7];
        // One bit per weekday, Monday 1 to Sunday 64; these strings are the entry values of the
        // multi-select list and the bits summed into peakDaysMask.
        dayBitValues[0] = String.valueOf(1);
        dayBitValues[1] = String.valueOf(2);
        dayBitValues[2] = String.valueOf(4);
        dayBitValues[3] = String.valueOf(8);
        dayBitValues[4] = String.valueOf(16);
        dayBitValues[5] = String.valueOf(32);
        dayBitValues[6] = String.valueOf(64);

        peakFrequencyPreference = (CustomListPreference) findPreference("peak_time_frequency");
        // Accounts that support push get the push frequency choices; others get the
        // check-frequency lists, with the manual-check variant when
        // Utility.isManualCheckSupported() is true. The off-peak list below makes the same choice.
        if (account.supportsPush(this)) {
            peakFrequencyPreference.setEntries(R.array.push_frequency_entries_strong);
            peakFrequencyPreference.setEntryValues(R.array.push_frequency_values_strong);
        } else {
            peakFrequencyPreference.setEntries(Utility.isManualCheckSupported()?R.array.account_settings_check_frequency_with_manual_entries :R.array.account_settings_check_frequency_entries);
            peakFrequencyPreference.setEntryValues(Utility.isManualCheckSupported()?R.array.account_settings_check_frequency_with_manual_entryValues :R.array.account_settings_check_frequency_entryValues);
        }

        offPeakFrequencyPreference = (CustomListPreference) findPreference("off_peak_time_frequency");
        if (account.supportsPush(this)) {
            offPeakFrequencyPreference.setEntries(R.array.push_frequency_entries_strong);
            offPeakFrequencyPreference.setEntryValues(R.array.push_frequency_values_strong);
        } else {
            offPeakFrequencyPreference.setEntries(Utility.isManualCheckSupported()?R.array.account_settings_check_frequency_with_manual_entries :R.array.account_settings_check_frequency_entries);
            offPeakFrequencyPreference.setEntryValues(Utility.isManualCheckSupported()?R.array.account_settings_check_frequency_with_manual_entryValues :R.array.account_settings_check_frequency_entryValues);
        }

        peakDaysPreference = (MultiSelectListPreference) findPreference("multi_peak_time_days");
        peakDaysPreference.setEntries(weekdayNames);
        peakDaysPreference.setEntryValues(dayBitValues);
        // Starting mask comes from the account; onResume applies it to the summary and checked
        // items.
        peakDaysMask = account.getPeakDays();

        peakDaysPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object day) {
                Set<String> value = (Set<String>) day;
                Set<String> selectedValues = value;
                Iterator iter = selectedValues.iterator();

                // Rebuilds the mask from scratch out of the selected strings: selecting "1" and
                // "64" yields 65. Strings that match no bit add nothing.
                peakDaysMask = 0;

                while (iter.hasNext()) {
                    String id = (String) iter.next();
                    if (id.equals(String.valueOf(1))) peakDaysMask += 1;
                    else if (id.equals(String.valueOf(2)))
                        peakDaysMask += 2;
                    else if (id.equals(String.valueOf(4)))
                        peakDaysMask += 4;
                    else if (id.equals(String.valueOf(8)))
                        peakDaysMask += 8;
                    else if (id.equals(String.valueOf(16)))
                        peakDaysMask += 16;
                    else if (id.equals(String.valueOf(32)))
                        peakDaysMask += 32;
                    else if (id.equals(String.valueOf(64)))
                        peakDaysMask += 64;
                }
                updateDaysSummary(peakDaysMask);
                markSettingChanged(preference.getKey(), day);
                // Returns false so the framework does not persist the selection; the mask lives in
                // peakDaysMask and saveSettings2 writes it to the account.
                return false;
            }
        });

        // =============================== PEAK TIME FREQUENCY ========================================
        peakFrequencyPreference.setValue(String.valueOf(account.getPeakSyncInterval()));
        peakFrequencyPreference.setSummary(peakFrequencyPreference.getEntry());

        peakFrequencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                final String summary = value.toString();
                // Maps the chosen value back to its index so the summary shows the readable entry
                // label; the value is then set by hand because the listener returns false.
                int index = peakFrequencyPreference.findIndexOfValue(summary);

                peakFrequencyPreference.setSummary(peakFrequencyPreference.getEntries()[index]);
                peakFrequencyPreference.setValue(summary);

                markSettingChanged("peak_time_frequency", value);
                return false;
            }
        });

        // =============================== OFFPEAK TIME FREQUENCY ========================================
        offPeakFrequencyPreference.setValue(String.valueOf(account.getSyncInterval()));
        offPeakFrequencyPreference.setSummary(offPeakFrequencyPreference.getEntry());

        offPeakFrequencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                final String summary = value.toString();
                int index = offPeakFrequencyPreference.findIndexOfValue(summary);

                offPeakFrequencyPreference.setSummary(offPeakFrequencyPreference.getEntries()[index]);
                offPeakFrequencyPreference.setValue(summary);

                markSettingChanged("off_peak_time_frequency", value);
                return false;
            }
        });


        // =============================== PEAK TIME ========================================
        peakStartTimePreference = (Preference) findPreference("peak_time_start_time");
        // Splits the stored minute of day into hour and minute for the summary and the dialog,
        // e.g. 870 gives hour 14 and minute 30.
        peakStartMinutes = account.getPeakStartMinute();

        Time startTime = new Time();
        startTime.hour = peakStartMinutes / 60;
        startTime.minute = peakStartMinutes % 60;
        long millis = startTime.normalize(false);

        String timeString = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_TIME);

        peakStartTimePreference.setSummary(timeString.toString());
        peakStartTimePreference.setKey("peak_time_start_time");

        // Created once from the account's time, in 12-hour mode (false); the click listener
        // resyncs it each time before it is used.
        peakStartDialog = new TimePickerDialog(this, startTimeSetListener, startTime.hour, startTime.minute, false);

        peakStartTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                peakStartDialog.show();
                // Updates the dialog from peakStartMinutes so it opens on the last picked time,
                // not the time it was created with.
                peakStartDialog.updateTime(peakStartMinutes / 60, peakStartMinutes % 60);

                return true;
            }
        });


        // =============================== PEAK END TIME ========================================
        peakEndTimePreference = (Preference) findPreference("peak_time_end_time");
        // Same split as the start time: e.g. 1080 gives hour 18 and minute 0 for the summary and
        // the end dialog.
        peakEndMinutes = account.getPeakEndMinute();

        Time endTime = new Time();
        endTime.hour = peakEndMinutes / 60;
        endTime.minute = peakEndMinutes % 60;
        millis = endTime.normalize(false);

        timeString = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_TIME);

        peakEndTimePreference.setSummary(timeString);
        peakEndTimePreference.setKey("peak_time_end_time");

        peakEndDialog = new TimePickerDialog(this, endTimeSetListener, endTime.hour, endTime.minute, false);

        peakEndTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                peakEndDialog.show();
                peakEndDialog.updateTime(peakEndMinutes / 60, peakEndMinutes % 60);

                return true;
            }
        });

    }

    /**
     * Writes every edited field into the account, turns it into content values with
     * AccountSettingsUtils, saves them with account.update and then calls Email.updateServices.
     */
    private void saveSettings2() {
        if (account != null) {

            account.setPeakDays(peakDaysMask);
            account.setPeakSyncInterval(Integer.parseInt(peakFrequencyPreference.getValue()));
            account.setSyncInterval(Integer.parseInt(offPeakFrequencyPreference.getValue()));

            account.setPeakStartMinute(peakStartMinutes);
            account.setPeakEndMinute(peakEndMinutes);
            ContentValues cv = AccountSettingsUtils.getAccountContentValues(account);
            account.update(getBaseContext(), cv);
            com.android.email.Email.updateServices(getBaseContext());

        } else {
            // Without an account nothing is saved; only a warning is logged.
            EmailLog.w(TAG, "saveSettings(): mAccount == null");
        }
    }


    @Override
    protected boolean isValidFragment(String fragmentName) {
        return super.isValidFragment(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.inbox_check_frequency_pref);

        // The account comes from the "account" parcelable extra and is reloaded with refresh
        // before the preferences read it.
        if (getIntent().getExtras() != null) {
            account = getIntent().getExtras().getParcelable("account");
            account.refresh(getBaseContext());
        }

        // initPreferences runs at most once per instance, guarded by settingsLoaded; it creates
        // the time dialogs that the restore below uses.
        if (account != null && !settingsLoaded) {
            initPreferences();

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.pref_inbox_time);
                actionBar.setSubtitle(R.string.advanced_inbox_check_frequency);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                        ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setIcon(android.R.color.transparent);
            }
        }


        // Reopens whichever time picker was showing when state was saved; onSaveInstanceState
        // records at most one of them, the start picker first.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(startTimeShowingKey)) {
                peakStartDialog.onRestoreInstanceState(savedInstanceState.getBundle(startTimeStateKey));
                peakStartDialog.show();

            } else if (savedInstanceState.getBoolean(endTimeShowingKey)) {
                peakEndDialog.onRestoreInstanceState(savedInstanceState.getBundle(endTimeStateKey));
                peakEndDialog.show();
            }

            // Code 3 marks the peak frequency dialog and 4 the off-peak one; a missing key gives
            // -1, which restores nothing.
            int preferenceDialogType = savedInstanceState.getInt("peak_time_bundle_key_visible_dialog_type", -1);

            Bundle preferenceState = savedInstanceState.getBundle("peak_time_bundle_key_visible_dialog_state");
            switch (preferenceDialogType) {

                // peak time frequency dialog
                case 3:
                    if (peakFrequencyPreference != null)
                        peakFrequencyPreference.restoreDialogState(preferenceState);
                    break;

                // off-peak time frequency dialog
                case 4:
                    if (offPeakFrequencyPreference != null)
                        offPeakFrequencyPreference.restoreDialogState(preferenceState);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar home arrow behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Saves only when a listener or markSettingChanged set hasChanges, so leaving without
        // edits writes nothing.
        if (hasChanges) {
            saveSettings2();
        }
        super.onPause();
        // Records in Utility that this activity is no longer resumed; onResume sets it back to
        // true.
        Utility.setActivityResumed(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setActivityResumed(true);
        // Reapplies peakDaysMask to the days summary, the checked items and the peak frequency's
        // enabled state each time the screen resumes.
        updateDaysSummary(peakDaysMask);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open time picker so it is not left attached to the window of the destroyed
        // activity.
        if (peakStartDialog != null && peakStartDialog.isShowing()) {
            peakStartDialog.dismiss();
        }
        if (peakEndDialog != null && peakEndDialog.isShowing()) {
            peakEndDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An open frequency dialog is recorded by type code and dialog state, then dismissed;
        // onCreate reopens it through restoreDialogState.
        if (peakFrequencyPreference != null && peakFrequencyPreference.isShowing()) {
            outState.putInt("peak_time_bundle_key_visible_dialog_type", 3);
            outState.putBundle("peak_time_bundle_key_visible_dialog_state", peakFrequencyPreference.getDialogState());
            peakFrequencyPreference.dismiss();
        }
        if (offPeakFrequencyPreference != null && offPeakFrequencyPreference.isShowing()) {
            outState.putInt("peak_time_bundle_key_visible_dialog_type", 4);
            outState.putBundle("peak_time_bundle_key_visible_dialog_state", offPeakFrequencyPreference.getDialogState());
            offPeakFrequencyPreference.dismiss();
        }
        super.onSaveInstanceState(outState);
        // Time picker state is added after super.onSaveInstanceState; only one picker is recorded,
        // and the start picker takes precedence over the end picker.
        if (peakStartDialog.isShowing()) {
            outState.putBoolean(startTimeShowingKey, peakStartDialog.isShowing());
            outState.putBundle(startTimeStateKey, peakStartDialog.onSaveInstanceState());
        } else if (peakEndDialog.isShowing()) {
            outState.putBoolean(endTimeShowingKey, peakEndDialog.isShowing());
            outState.putBundle(endTimeStateKey, peakEndDialog.onSaveInstanceState());
        }
    }
}
