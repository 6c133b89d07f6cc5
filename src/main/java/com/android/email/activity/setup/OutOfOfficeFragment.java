/*
 * Shows and edits an account's out-of-office auto-reply: an on/off switch, a start and end date
 * and time, and a reply message, held in preferences and in two shared Time fields. On start it
 * asks the Controller to load the current settings unless the state was restored, with a progress
 * dialog on screen. The Apply button checks the time range and sends a settings Bundle. Both
 * requests report back through ControllerResults, which refreshes the preferences after a load or
 * writes the values into the Account after an apply. A result that arrives after the dialog was
 * canceled is ignored.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.android.email.Controller;
import com.android.email.Controller$Result;
import com.android.email.ControllerResultUiThreadWrapper;
import com.android.email.Email;
import com.android.email.R;
import com.android.email.activity.UiUtilities;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.Utility;
import com.teltario.commonui.datetimepicker.date.DatePickerDialog;
import com.teltario.commonui.datetimepicker.time.RadialPickerLayout;
import com.teltario.commonui.datetimepicker.time.TimePickerDialog;

public class OutOfOfficeFragment extends PreferenceFragment implements View.OnClickListener {
    private Controller mController;
    private ControllerResultUiThreadWrapper uiResultWrapper;
    /**
     * Read from the "account" fragment argument in onCreate. It is reloaded in refreshView and has
     * its out-of-office fields overwritten and saved after a successful apply.
     */
    Account account;
    PreferenceScreen outOfOfficeScreen;
    CheckBoxPreference enableSwitch;

    PreferenceScreen startDatePref;
    PreferenceScreen startTimePref;
    /**
     * Shared by the start pickers, the summaries, the save path and applySettings. applySettings
     * and onSaveInstanceState switch its zone to UTC, and onResume switches it back to the current
     * zone before the summaries are rebuilt.
     */
    Time startTime;

    PreferenceScreen endDatePref;
    PreferenceScreen endTimePref;
    /**
     * Handled the same way as startTime, except that it starts one hour after it.
     */
    Time endTime;

    EditTextPreference messagePref;

    /**
     * While this dialog is showing, a request is treated as in flight. settingOofCallback uses
     * isShowing() to tell a live result from one the user canceled.
     */
    ProgressDialog mProgressDialog;
    /**
     * Kept so a dialog shown again after recreation has the same text as before.
     */
    private String progressMessage;
    /**
     * Set once state has been restored and never cleared, so requestSettings skips the server load
     * on every later start of this instance.
     */
    private boolean restored = false;
    /**
     * Set by popBackStackSafely when the fragment is not resumed; onResume consumes it and pops
     * then.
     */
    private boolean popPending = false;
    Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept here because onCreate needs a Context for the Controller and the progress dialog.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onCreate");
        }
        super.onCreate(savedInstanceState);
        // The Controller is obtained only once per instance; the result callback registered below
        // is removed in onDestroy.
        if (mController == null) {
            mController = Controller.getInstance(mContext);
        }
        // The Handler is tied to the thread running onCreate, so results from the wrapper arrive
        // on that thread, where the preferences can be touched.
        uiResultWrapper = new ControllerResultUiThreadWrapper(new Handler(),
                new ControllerResults(this));
        mController.addResultCallback(uiResultWrapper);
        // The caller must put the Account under "account"; without it, the first use of the
        // account below fails.
        account = (Account) getArguments().getParcelable("account");
        addPreferencesFromResource(R.xml.out_of_office_preferences);
        outOfOfficeScreen = (PreferenceScreen)findPreference("out_of_office_settings");

        enableSwitch = (CheckBoxPreference)findPreference("set_switch");
        enableSwitch.setSummary(R.string.OOF_preference_summary_off);
        enableSwitch.setChecked(false);
        enableSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // isChecked() still holds the old value while the change listener runs. The
                // summaries are therefore set to the opposite state: if the box was checked and is
                // being cleared, they show "off".
                Boolean checked = enableSwitch.isChecked();
                if (checked) {
                    enableSwitch.setSummary(R.string.OOF_preference_summary_off);
                    outOfOfficeScreen.setSummary(R.string.OOF_preference_summary_off);
                } else {
                    enableSwitch.setSummary(R.string.OOF_preference_summary_on);
                    outOfOfficeScreen.setSummary(R.string.OOF_preference_summary_on);
                }
                // Returning true accepts the change, so the checkbox then takes the new state.
                return true;
            }
        });

        // Both times start from the same "now" copy. With no saved or loaded values, the form
        // opens with start = now and end = one hour later.
        Time time = new Time();
        time.setToNow();
        startTime = new Time(time);
        startDatePref = (PreferenceScreen)findPreference("set_start_date");
        startTimePref = (PreferenceScreen)findPreference("set_start_time");
        startDatePref.setSummary(formatDate(startTime));
        startTimePref.setSummary(formatTime(startTime));
        startDatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DatePickerDialog datePickerDialog = DatePickerDialog.a(startDateListener,
                        startTime.year, startTime.month, startTime.monthDay);
                datePickerDialog.show(getFragmentManager(), "startdate_dialog_isshowing");
                return true;
            }
        });
        startTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TimePickerDialog timePickerDialog = TimePickerDialog.a(startTimeListener,
                        startTime.hour, startTime.minute, false);
                timePickerDialog.show(getFragmentManager(), "starttime_dialog_isshowing");
                return true;
            }
        });

        endTime = new Time(time);
        // Only the hour field is moved and the Time is not normalized here. For example, 14:30
        // becomes 15:30.
        endTime.hour = endTime.hour + 1;
        endDatePref = (PreferenceScreen)findPreference("set_end_date");
        endTimePref = (PreferenceScreen)findPreference("set_end_time");
        endDatePref.setSummary(formatDate(endTime));
        endTimePref.setSummary(formatTime(endTime));
        endDatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DatePickerDialog datePickerDialog = DatePickerDialog.a(endDateListener,
                        endTime.year, endTime.month, endTime.monthDay);
                datePickerDialog.show(getFragmentManager(), "enddate_dialog_isshowing");
                return true;
            }
        });
        endTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TimePickerDialog timePickerDialog = TimePickerDialog.a(endTimeListener,
                        endTime.hour, endTime.minute, false);
                timePickerDialog.show(getFragmentManager(), "endtime_dialog_isshowing");
                return true;
            }
        });

        messagePref = (EditTextPreference)findPreference("set_message");
        // With no stored reply message, the text and summary fall back to the default message
        // string.
        String oof_message = account.getOofReplyMessage();
        if (oof_message != null) {
            messagePref.setText(oof_message);
            messagePref.setSummary(oof_message);
        } else {
            messagePref.setText(getString(R.string.OOF_message_preference_setdefault));
            messagePref.setSummary(R.string.OOF_message_preference_setdefault);
        }
        messagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The entered text is trimmed before it is shown in the summary.
                String store = newValue.toString().trim();
                messagePref.setSummary(store);
                messagePref.setText(store);
                return true;
            }
        });

        mProgressDialog = new ProgressDialog(mContext);
        // The user may cancel the dialog with Back but not by touching outside it. Canceling also
        // leaves the screen, and because the dialog is no longer showing, any later result for
        // that request is ignored.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EmailLog.d("AsusEmail", "progress dialog cancel");
                popBackStackSafely();
            }
        });
    }

    DatePickerDialog.OnDateSetListener startDateListener =
            new DatePickerDialog.OnDateSetListener() {
        @Override
        public void a(DatePickerDialog view, int year, int month, int day) {
            startTime.monthDay = day;
            startTime.month = month;
            startTime.year = year;
            startTime.allDay = false;
            startDatePref.setSummary(formatDate(startTime));
        }
    };

    TimePickerDialog.OnTimeSetListener startTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void a(RadialPickerLayout view, int hourOfDay, int minute) {
            startTime.hour = hourOfDay;
            startTime.minute = minute;
            startTimePref.setSummary(formatTime(startTime));
        }
    };

    DatePickerDialog.OnDateSetListener endDateListener =
            new DatePickerDialog.OnDateSetListener() {
        @Override
        public void a(DatePickerDialog view, int year, int month, int day) {
            endTime.monthDay = day;
            endTime.month = month;
            endTime.year = year;
            endTime.allDay = false;
            endDatePref.setSummary(formatDate(endTime));
        }
    };

    TimePickerDialog.OnTimeSetListener endTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void a(RadialPickerLayout view, int hourOfDay, int minute) {
            endTime.hour = hourOfDay;
            endTime.minute = minute;
            endTimePref.setSummary(formatTime(endTime));
        }
    };

    public String formatDate(Time tm) {
        // toMillis(false) takes daylight saving into account. The date is shown in the numeric
        // short format of the current locale.
        return DateUtils.formatDateTime(mContext, tm.toMillis(false),
                DateUtils.FORMAT_NUMERIC_DATE);
    }

    public String formatTime(Time tm) {
        // Shows only the time of day, with the AM/PM marker capitalized where the locale uses one.
        return DateUtils.formatDateTime(mContext, tm.toMillis(false),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContentView;
        ListView oof_content;
        mContentView = inflater.inflate(R.layout.out_of_office_fragment, container, false);
        Button bn = (Button) UiUtilities.getView(mContentView, R.id.cancel_btn);
        Button bp = (Button) UiUtilities.getView(mContentView, R.id.apply_btn);
        bn.setOnClickListener(this);
        bp.setOnClickListener(this);
        // Extra list padding, taken from integer resources, is applied only on platform versions
        // newer than KitKat.
        if ((mContext != null) && (mContentView != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)) {
            oof_content = (ListView)mContentView.findViewById(android.R.id.list);
            int paddingleft = mContext.getResources()
                    .getInteger(R.integer.settings_listview_padding_left);
            int paddingright = mContext.getResources()
                    .getInteger(R.integer.settings_listview_padding_right);
            oof_content.setPadding(paddingleft, 0, paddingright, 0);
        }
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onActivityCreated");
        }
        super.onActivityCreated(savedInstanceState);
        // Restores the values saved by onSaveInstanceState under the same keys. Setting restored
        // stops onStart from reloading server values over them.
        if (savedInstanceState != null) {
            restored = true;
            Boolean enable = savedInstanceState.getBoolean("Enable");
            enableSwitch.setChecked(enable);
            if (enable) {
                enableSwitch.setSummary(R.string.OOF_preference_summary_on);
            } else {
                enableSwitch.setSummary(R.string.OOF_preference_summary_off);
            }
            // The times were saved as UTC RFC 3339 strings, so they are switched back to the
            // device zone after parsing. Their summaries are rebuilt in onResume.
            startTime.parse3339(savedInstanceState.getString("StartTime"));
            startTime.switchTimezone(Time.getCurrentTimezone());
            endTime.parse3339(savedInstanceState.getString("EndTime"));
            endTime.switchTimezone(Time.getCurrentTimezone());
            String store = savedInstanceState.getString("ReplyMessage");
            messagePref.setText(store);
            messagePref.setSummary(store);
            // If a request was in flight when the state was saved, the dialog is shown again with
            // its old message. The result is accepted only while this dialog is showing.
            if (savedInstanceState.getBoolean("progress_dialog_isshowing")) {
                progressMessage = savedInstanceState.getString("progress_dialog_message");
                mProgressDialog.setMessage(progressMessage);
                mProgressDialog.show();
            }
        }
    }

    private void requestSettings() {
        // Runs on every onStart until state has been restored. Each such start shows the dialog
        // and sends a new load request.
        if (!restored) {
            progressMessage = getString(R.string.OOF_getting_settings_message);
            // show data loading dialog
            mProgressDialog.setMessage(progressMessage);
            mProgressDialog.show();
            mController.loadOofSettings(account.mId);
        }
    }

    /**
     * Handles the result of loading (request type 1) or applying the out of office settings.
     */
    public class ControllerResults extends Controller$Result {

        /**
         * The owning fragment, whose preferences and dialog the callback reads and updates.
         */
        final OutOfOfficeFragment fragment;

        public ControllerResults(OutOfOfficeFragment frg) {
            super();
            fragment = frg;
        }

        @Override
        public void settingOofCallback(MessagingException result, long accountId,
                  int requestType) {
            EmailLog.d("AsusEmail", "settingOOFCallback in OutOfOfficFragment");
            // Results for other accounts pass through the same Controller callback and are ignored
            // here.
            if (accountId == account.mId) {
                boolean canceled = true;
                // Dismissing the dialog here marks the result as consumed. If the dialog was not
                // showing, the user canceled and the result is dropped.
                if (fragment.mProgressDialog.isShowing()) {
                    fragment.mProgressDialog.dismiss();
                    canceled = false;
                }
                if (!canceled) {
                    if (null == result) {
                        EmailLog.d("AsusEmail", "settingOOFCallback succeed in OutOfOfficeFragment");
                        if (requestType == 1) {
                            // A load can finish after the fragment has been detached; refreshView
                            // is skipped then.
                            if (fragment.getActivity() != null) {
                                fragment.refreshView();
                            }
                        } else {
                            // After an apply, the form values are copied into the Account. The
                            // times are still in UTC at this point, since applySettings switched
                            // them before sending, so they are stored as UTC RFC 3339 strings.
                            account.setOofState((fragment.enableSwitch.isChecked())?1:0);
                            account.setOofStartTime(fragment.startTime.format3339(false));
                            account.setOofEndTime(fragment.endTime.format3339(false));
                            account.setOofReplyMessage(fragment.messagePref.getText());
                            // The body type falls back to "HTML", the same default that
                            // applySettings sent.
                            if ((account.getOofBodyType() == null) || account.getOofBodyType().isEmpty()) {
                                account.setOofBodyType("HTML");
                            }
                            // The values are written to the account row, and then account
                            // listeners are notified.
                            ContentValues cv = AccountSettingsUtils.getAccountContentValues(account);
                            account.update(fragment.mContext, cv);

                            Email.onAccountUpdated(fragment.mContext);
                            Utility.showToast(fragment.mContext, R.string.OOF_applying_settings);
                            // A successful apply leaves the screen the same way the cancel button
                            // does, through the deferred pop if the fragment is not resumed.
                            if (fragment.isResumed()) {
                                fragment.getActivity().onBackPressed();
                            } else {
                                fragment.popBackStackSafely();
                            }
                        }
                        EmailLog.d("AsusEmail", requestType == 1
                                ? fragment.getString(R.string.OOF_getting_settings_message)
                                : fragment.getString(R.string.OOF_applying_settings));
                    } else {
                        EmailLog.d("AsusEmail", "settingOOFCallback fail in OutOfOfficeFragment");
                        if (requestType == 1) {
                            Utility.showToast(fragment.mContext, R.string.OOF_unable_getting_settings_message);
                        } else {
                            Utility.showToast(fragment.mContext, R.string.OOF_applying_settings_error);
                        }
                        // On any failure the screen is closed after the error toast, for both load
                        // and apply.
                        fragment.popBackStackSafely();
                        EmailLog.d("AsusEmail", requestType == 1
                                ? fragment.getString(R.string.OOF_unable_getting_settings_message)
                                : fragment.getString(R.string.OOF_applying_settings_error));
                    }
                }
            }
        }
    }

    /**
     * Reloads the account and copies its stored state into the preferences. When the state is 0,
     * only the switch and screen summaries change, and the times and message keep their current
     * values.
     */
    final void refreshView() {
        account.refresh(mContext);
        if (account.getOofState() == 0) {
            enableSwitch.setSummary(R.string.OOF_preference_summary_off);
            outOfOfficeScreen.setSummary(R.string.OOF_preference_summary_off);
            enableSwitch.setChecked(false);
        } else {
            enableSwitch.setSummary(R.string.OOF_preference_summary_on);
            outOfOfficeScreen.setSummary(R.string.OOF_preference_summary_on);
            enableSwitch.setChecked(true);

            // Each stored time is used only if it is non-empty. It is parsed from RFC 3339,
            // switched to the device zone and shown.
            if ((account.getOofStartTime() != null) && (account.getOofStartTime().length() > 0)) {
                startTime.parse3339(account.getOofStartTime());
                startTime.switchTimezone(Time.getCurrentTimezone());
                startDatePref.setSummary(formatDate(startTime));
                startTimePref.setSummary(formatTime(startTime));
            }

            if ((account.getOofEndTime() != null) && (account.getOofEndTime().length() > 0)) {
                endTime.parse3339(account.getOofEndTime());
                endTime.switchTimezone(Time.getCurrentTimezone());
                endDatePref.setSummary(formatDate(endTime));
                endTimePref.setSummary(formatTime(endTime));
            }

            if (account.getOofReplyMessage() != null) {
                String store = account.getOofReplyMessage();
                if (store != null) {
                    messagePref.setSummary(store);
                    messagePref.setText(store);
                }
            }
        }
    }

    /**
     * A pop is done at once only while the fragment is resumed. Otherwise popPending is set, and
     * onResume performs the pop.
     */
    final void popBackStackSafely() {
        if (isResumed()) {
            getFragmentManager().popBackStack();
        } else {
            popPending = true;
        }
    }

    private void applySettings(Boolean enable) {
        // Both times are switched to UTC so that the strings sent are in UTC. They stay in UTC
        // until onResume or the result callback uses them.
        startTime.switchTimezone(Time.TIMEZONE_UTC);
        endTime.switchTimezone(Time.TIMEZONE_UTC);

        Bundle oofSettings = new Bundle();
        // When enabled, "Enable" is sent as 2 together with the range, message and body type. When
        // disabled, only "Enable" = 0 is sent.
        if (enable) {
            oofSettings.putInt("Enable", 2);
            oofSettings.putString("StartTime", startTime.format3339(false));
            oofSettings.putString("EndTime", endTime.format3339(false));
            oofSettings.putString("ReplyMessage", messagePref.getText());
            if ((account.getOofBodyType() != null) && !account.getOofBodyType().isEmpty()) {
                oofSettings.putString("BodyType", account.getOofBodyType());
            } else {
                oofSettings.putString("BodyType", "HTML");
            }
        } else {
            oofSettings.putInt("Enable", 0);
        }
        mController.setOofSettings(account.mId, oofSettings);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                getActivity().onBackPressed();
                break;
            case R.id.apply_btn:
                Boolean enable = enableSwitch.isChecked();
                // The range is checked only when the switch is on. A start equal to or later than
                // the end is rejected; for example, start 10:00 and end 10:00 compare as 0 and no
                // request is sent.
                if ((Time.compare(startTime, endTime) >= 0) && enable) {
                    Utility.showToast(mContext, R.string.OOF_illegal_time);
                    return;
                }

                // The dialog is shown before the request, because the result callback accepts a
                // result only while the dialog is showing.
                progressMessage = getString(R.string.OOF_applying_settings);
                // show data loading dialog
                mProgressDialog.setMessage(progressMessage);
                mProgressDialog.show();

                applySettings(enable);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onStart");
        }
        super.onStart();
        // The load is started from onStart rather than onCreate, so it comes after
        // onActivityCreated has had the chance to set restored.
        requestSettings();
    }

    @Override
    public void onResume() {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onResume");
        }
        super.onResume();
        // Performs a pop that was requested while the fragment was not resumed.
        if (popPending) {
            popPending = false;
            getFragmentManager().popBackStack();
        }
        // Show the start and end times in the current time zone
        startTime.switchTimezone(Time.getCurrentTimezone());
        startDatePref.setSummary(formatDate(startTime));
        startTimePref.setSummary(formatTime(startTime));
        endTime.switchTimezone(Time.getCurrentTimezone());
        endDatePref.setSummary(formatDate(endTime));
        endTimePref.setSummary(formatTime(endTime));

        // If the picker / dialog is showing, we have to handle the callback.
        DatePickerDialog dp = (DatePickerDialog) getFragmentManager().findFragmentByTag("startdate_dialog_isshowing");
        // Pickers that were showing are found by the same tags used when they were shown, and each
        // one is passed its matching listener from this instance.
        if (dp != null) {
            dp.a(startDateListener);
        }
        dp = (DatePickerDialog) getFragmentManager().findFragmentByTag("enddate_dialog_isshowing");
        if (dp != null) {
            dp.a(endDateListener);
        }
        TimePickerDialog tp = (TimePickerDialog) getFragmentManager().findFragmentByTag("starttime_dialog_isshowing");
        if (tp != null) {
            tp.a(startTimeListener);
        }
        tp = (TimePickerDialog) getFragmentManager().findFragmentByTag("endtime_dialog_isshowing");
        if (tp != null) {
            tp.a(endTimeListener);
        }
    }

    @Override
    public void onPause() {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onPause");
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onStop");
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onDestroy");
        }
        super.onDestroy();
        // Unregisters the wrapper added in onCreate, so results that arrive later are not
        // delivered to this fragment.
        mController.removeResultCallback(uiResultWrapper);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (Logging.LOGD) {
            EmailLog.d("AsusEmail", "OutOfOfficeFragment onSaveInstanceState");
        }
        // Save the progress dialog state and the current settings.
        savedInstanceState.putBoolean("progress_dialog_isshowing", mProgressDialog.isShowing());
        savedInstanceState.putString("progress_dialog_message", progressMessage);
        savedInstanceState.putBoolean("Enable", enableSwitch.isChecked());
        // The times are saved as UTC RFC 3339 strings. They remain in UTC until onResume switches
        // them back.
        startTime.switchTimezone(Time.TIMEZONE_UTC);
        savedInstanceState.putString("StartTime", startTime.format3339(false));
        endTime.switchTimezone(Time.TIMEZONE_UTC);
        savedInstanceState.putString("EndTime", endTime.format3339(false));
        savedInstanceState.putString("ReplyMessage", messagePref.getText());
        super.onSaveInstanceState(savedInstanceState);
    }
}
