/*
 * Shows and edits the sync settings of one mailbox: a checkbox for whether it syncs and a list for
 * its sync window. onCreate installs one shared change listener and disables both preferences. It
 * then either restores mailbox, account and protocol from the saved bundle, or starts a background
 * load using the mailbox id in the launching intent; updateUi then fills and enables the
 * preferences. Each accepted change passes through applyChanges, which copies values into the
 * in-memory account or mailbox, and then saveSettingsIfNeeded, which writes them through the
 * content resolver on a background task. For the Inbox (type 0) the window is stored on the
 * account and the checkbox stays disabled; other mailboxes keep their own interval and lookback.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.email.FolderProperties;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.RefreshManager;
import com.android.email.activity.UiUtilities;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.teltario.analytics.EventSender;
import com.teltario.analytics.GATracker.TrackerName;
import com.teltario.analytics.TrackerManager;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class MailboxSettingsFragment extends PreferenceFragment {
    /**
     * Only the load task registers here, so onDestroy's cancelAll stops a pending load. The save
     * task is started without a tracker and is not cancelled with the fragment.
     */
    final EmailAsyncTask.Tracker asyncTracker = new EmailAsyncTask.Tracker();
    /**
     * Account, mailbox and protocol are filled either by the load task's background thread or from
     * the saved bundle. updateUi requires account and mailbox to be non-null.
     */
    Account account;
    Mailbox mailbox;
    String protocol;
    private static final String KEY_MAILBOX = "MailboxSettingsFragment.mailbox";
    private static final String KEY_ACCOUNT = "MailboxSettingsFragment.account";
    private static final String KEY_PROTOCOL = "MailboxSettingsFragment.protocol";
    private static final String KEY_NEEDSSAVE = "MailboxSettingsFragment.needsSave";
    private CheckBoxPreference syncMailboxPref;
    private ListPreference syncWindowPref;
    private boolean trackerStarted;
    private static final String MAILBOX_ID_EXTRA = "MAILBOX_ID";
    static final String LOG_TAG = MailboxSettingsFragment.class.getName();
    /**
     * Set by each accepted preference change and carried across recreation through the bundle.
     * Nothing here sets it back to false, so once it is true every later saveSettingsIfNeeded call
     * writes again.
     */
    boolean needsSave;

    /**
     * Enables/disables the mailbox sync preference.
     */
    private void updateEnabledState(boolean enabled) {
        if (syncMailboxPref != null) {
            // Mailbox enable state is not allowed to change for Inbox (type 0, can't disable sync)
            if (mailbox == null || mailbox.mType != 0) {
                syncMailboxPref.setEnabled(enabled);
            } else {
                syncMailboxPref.setEnabled(false);
            }
        }
        if (syncWindowPref != null) {
            syncWindowPref.setEnabled(enabled);
        }
    }

    /**
     * Runs on the main thread, either from onCreate after a restore or from the load task's
     * onSuccess. It fills the title and both preferences from the loaded records, then enables
     * them.
     */
    final void updateUi() {
        // We must have non-null copies of account & mailbox
        Preconditions.checkNotNull(account);
        Preconditions.checkNotNull(mailbox);

        // Set various preference states
        Resources res = getResources();
        Activity a = getActivity();
        ActionBar actionBar = a.getActionBar();

        // Create a suitable title
        String mailboxDisplayName =
            FolderProperties.getInstance(a).getMailboxDisplayName(mailbox);
        // With an action bar, the title goes into a two-line custom view with the mailbox name
        // above the mailboxes category label. Without one, the activity title embeds the name in a
        // format string.
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_custom_view_two_lines);
            ViewGroup customView = (ViewGroup) actionBar.getCustomView();
            ((TextView) UiUtilities.getView(customView, R.id.title)).setText(mailboxDisplayName);
            ((TextView) UiUtilities.getView(customView, R.id.subtitle)).setText(
                    res.getString(R.string.account_settings_mailboxes_category));
        } else {
            a.setTitle(
                    res.getString(R.string.mailbox_settings_activity_title, mailboxDisplayName));
        }

        syncMailboxPref.setChecked(isMailboxSyncEnabled());
        // Set the sync window preference
        MailboxSettings.setSyncIntervalEntries(a, syncWindowPref, account, protocol);
        // The entries are filled first so that getEntry can find the label whose value matches. If
        // the value is not among the entries, getEntry returns null and the summary is cleared.
        syncWindowPref.setValue(String.valueOf(getSyncWindow()));
        syncWindowPref.setSummary(syncWindowPref.getEntry());

        // Enable UI
        updateEnabledState(true);
    }

    /**
     * Sync state is read from the interval alone. For a non-Inbox mailbox, an interval of -5 (what
     * applyChanges stores for a checked box) gives true, while -1 or 0 give false.
     */
    private boolean isMailboxSyncEnabled() {
        // Inbox always syncs
        if (mailbox.mType == 0) {
            return true;
        } else {
            // Other mailboxes sync when sync interval is something other than -1 or 0
            int interval = mailbox.mSyncInterval;
            return interval != -1 && interval != 0;
        }
    }

    /**
     * Example: a non-Inbox mailbox with lookback 0 and an account lookback of 3 shows 3; with its
     * own lookback of 5 it shows 5.
     */
    private int getSyncWindow() {
        // Inbox uses the account
        if (mailbox.mType == 0) {
            return account.mSyncLookback;
        }
        // A lookback of 0 means the mailbox uses the account's value
        if (mailbox.mSyncLookback == 0) {
            return account.mSyncLookback;
        } else {
            return mailbox.mSyncLookback;
        }
    }

    /**
     * Changes only the in-memory records; nothing reaches the database until saveSettingsIfNeeded.
     * The list value is parsed with Integer.valueOf, so entry values must be numeric strings.
     */
    final void applyChanges() {
        // Get the sync window preference and store it in the account or mailbox
        int syncWindow = Integer.valueOf(syncWindowPref.getValue());
        if (mailbox.mType == 0) {
            account.setSyncLookback(syncWindow);
        } else {
            // A checked box stores -5 and an unchecked one stores -1, which isMailboxSyncEnabled
            // reads back as on and off. For the Inbox the checkbox is never read.
            mailbox.mSyncInterval = syncMailboxPref.isChecked() ? -5 : -1;
            mailbox.mSyncLookback = syncWindow;
        }
    }

    /**
     * Snapshots account, mailbox and the application context into locals, so the background task
     * neither reads fragment fields that may change later nor holds the activity.
     */
    final void saveSettingsIfNeeded() {
        if (!needsSave) return;
        EmailLog.i(LOG_TAG, "Saving Mailbox Settings");

        if (account == null || mailbox == null) {
            EmailLog.e(LOG_TAG,
                    "Cannot save Mailbox Settings due to null Account and/or null Mailbox");
        }

        final Account account = this.account;
        final Mailbox mailbox = this.mailbox;
        final Context context = getActivity().getApplicationContext();
        // No tracker is passed, so a save started during onDestroy is not cancelled by
        // asyncTracker.cancelAll.
        new EmailAsyncTask<Void, Void, Void>(null /* no tracker */) {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues cv = new ContentValues();
                Uri uri;

                // This mirrors where applyChanges put the values. The Inbox writes only the
                // account's lookback to the account row; other mailboxes write interval and
                // lookback to their own row.
                if (mailbox.mType == 0) {
                    cv.put("syncLookback", account.getSyncLookback());
                    uri = ContentUris.withAppendedId(Account.CONTENT_URI, account.mId);
                } else {
                    cv.put("syncInterval", mailbox.mSyncInterval);
                    cv.put("syncLookback", mailbox.mSyncLookback);
                    uri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId);
                }
                context.getContentResolver().update(uri, cv, null, null);
                EmailLog.i(LOG_TAG, "Settings saved to: " + uri);
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                // Runs after the update, asking RefreshManager to refresh this mailbox's message
                // list with the third argument true.
                RefreshManager.getInstance(context).refreshMessageList(account.mId, mailbox.mId, true);
            }
        }.executeParallel();
    }

    /**
     * The listener we install on our PreferenceFragment's <tt>Preference</tt>s.
     *
     * Any change to the sync settings for <em>this</em> {@code Mailbox} is applied and
     * saved right away.
     */
    private final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        // Applies and saves each real change itself, and always returns false so the preference
        // framework does not store the value a second time. A value equal to the current one
        // returns early, without setting needsSave or saving.
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue == null) {
                EmailLog.e(LOG_TAG, "Cannot update the Preferences due to null value");
                return false;
            }

            if (preference instanceof ListPreference) {
                ListPreference pref = (ListPreference) preference;
                // Objects.equal also copes with a current value of null.
                if (Objects.equal(pref.getValue(), newValue)) return false;

                pref.setValue((String) newValue);
                pref.setSummary(pref.getEntry());

                // Reports the chosen number of days to the analytics sender, parsing the string
                // value as an integer.
                EventSender.sendDaysOfEmailToDisplay(getActivity().getApplicationContext(), Integer
                        .valueOf((String) newValue));

            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference pref = (CheckBoxPreference) preference;

                boolean val = (Boolean) newValue;
                if (pref.isChecked() == val) return false;

                pref.setChecked(val);
                // Only a change to checked bumps the named counter; unchecking does not.
                if (pref.isChecked()) {
                    Preferences.getInstance(getActivity()).incrementNamedCount(
                        "folderSettings_checkbox");
                }
            }

            needsSave = true;
            EmailLog.i(LOG_TAG, "Mailbox Settings changed");

            applyChanges();
            saveSettingsIfNeeded();

            return false;
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.mailbox_preferences);

        // Find the respective preferences
        syncMailboxPref = (CheckBoxPreference) findPreference("sync_mailbox");
        syncWindowPref = (ListPreference) findPreference("sync_window");

        // Install the onChange() listeners
        syncMailboxPref.setOnPreferenceChangeListener(changeListener);
        syncWindowPref.setOnPreferenceChangeListener(changeListener);

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setIcon(android.R.color.transparent);
        }

        // Disable preferences until the mailbox is loaded
        updateEnabledState(false);

        // Restore data that we've persisted during onSaveInstanceState()
        if (icicle != null) {
            mailbox = icicle.getParcelable(KEY_MAILBOX);
            account = icicle.getParcelable(KEY_ACCOUNT);
            protocol = icicle.getString(KEY_PROTOCOL);
            needsSave = icicle.getBoolean(KEY_NEEDSSAVE);
        }

        // A bundle holding both records skips the database load. Otherwise the mailbox id must
        // come from the intent extra, where -1 means absent.
        if (account != null && mailbox != null) {
            updateUi();
        } else {
            // We must have access to a Mailbox, by ID
            Intent i = getActivity().getIntent();
            long mailboxId = i == null ? -1L : i.getLongExtra(MAILBOX_ID_EXTRA, -1L);
            if (mailboxId == -1L) {
                // There's no mailbox specified to open the settings for...
                // ...this is a critical (unrecoverable) error.
                getActivity().finish();
            } else {
                // The load task fills the fields and then calls updateUi, or finishes the activity
                // if either record is missing. Its constructor registers it on asyncTracker.
                new MailboxSettingsFragment$LoadMailboxTask(this, mailboxId).executeSerial();
                Preferences.getInstance(getActivity()).incrementNamedCount(
                        "folderToSync_folder");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load still in flight, so its callbacks do not act on a destroyed fragment.
        asyncTracker.cancelAll();
        // Disable preferences until the next load operation is complete
        // Otherwise, the user could continue to make changes but they wouldn't be saved
        updateEnabledState(false);

        // During a configuration change the save is skipped. needsSave travels in the bundle, so
        // the recreated fragment saves on its own next change or destroy.
        if (!getActivity().isChangingConfigurations()) saveSettingsIfNeeded();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the records lets a recreated fragment skip the load. Null values are stored as
        // null and lead to a fresh load in onCreate.
        outState.putParcelable(KEY_MAILBOX, mailbox);
        outState.putParcelable(KEY_ACCOUNT, account);
        outState.putString(KEY_PROTOCOL, protocol);
        outState.putBoolean(KEY_NEEDSSAVE, needsSave);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking starts only once the account is known. trackerStarted makes onStop
        // stop only a tracker that was actually started.
        if(account != null){
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.emailcommon.service.EmailPeakTimeUtil.syncIntervalChangeAction");
            TrackerManager.activityStart(getActivity(), TrackerName.DailyUse);
            trackerStarted = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (trackerStarted) {
            TrackerManager.activityStop(getActivity(), TrackerName.DailyUse);
            trackerStarted = false;
        }
    }
}
