package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.TimePicker;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.GeneralPreferences;
import com.android.email.activity.setup.InboxCheckFrequencyActivity;
import com.android.email.activity.setup.InboxCheckFrequencyFragment;
import com.android.email.activity.setup.MailboxSettings;
import com.android.email.activity.setup.MailboxSettingsFragment;
import com.android.email.activity.setup.MailboxesToSyncFragment;
import com.android.email.activity.setup.OutOfOfficeFragment;
import com.android.email.service.MailService;
import com.android.email.activity.setup.OpenSourceLicensesFragment;
import com.android.email.utils.AboutPreferenceFragment;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MailDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/** The settings screens, opened from the app as a user opens them, and what their changes do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /** Compose's menu command that opens the account's settings. */
    static final int COMPOSE_ACCOUNT_SETTINGS = 0x7f10023f;

    final MailScreensTest mail = new MailScreensTest();
    Context mContext;

    @Before
    public void setUp() throws Exception {
        mail.setUp();
        mContext = mail.mContext;
    }

    @After
    public void tearDown() throws Exception {
        mail.tearDown();
        // The settings changed here stay in the app's Preferences, which outlive a test
        Field preferences = Preferences.class.getDeclaredField("sPreferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start with an account: the mail screen. */
    Activity start() throws Exception {
        mail.account();
        return MailScreensTest.start();
    }

    /** The settings opened from the mail screen's menu. */
    static Activity settings(Activity mailScreen) throws Exception {
        assertTrue(shadowOf(mailScreen).clickMenuItem(R.id.account_settings));
        return MailScreensTest.next(mailScreen);
    }

    /** The settings screen's sections, by title. */
    static ArrayList<String> headers(Activity settings) {
        ArrayList<String> out = new ArrayList<String>();
        ListAdapter adapter = ((PreferenceActivity) settings).getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((PreferenceActivity.Header) adapter.getItem(i))
                    .getTitle(settings.getResources()).toString());
        }
        return out;
    }

    /** Taps the section with the title; the fragment it shows. */
    public static <T extends Fragment> T open(Activity settings, String title, Class<T> type) {
        int position = headers(settings).indexOf(title);
        assertTrue(title + " in " + headers(settings), position >= 0);
        ((PreferenceActivity) settings).getListView().performItemClick(null, position, position);
        idle();
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(title + " showed no " + type.getSimpleName());
    }

    /** Taps the preference's row in its screen. */
    static void tap(PreferenceFragment screen, String key) {
        tap(screen.findPreference(key), (ListView) screen.getView().findViewById(android.R.id.list));
    }

    static void tap(Preference preference, ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " not shown");
    }

    /** Taps the list preference's row and picks the item in its dialog. */
    static void pick(PreferenceFragment screen, String key, int item) {
        tap(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Taps the list preference's row and picks the item shown with the label. */
    public static void pick(PreferenceFragment screen, String key, String label) {
        tap(screen, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not in " + Arrays.toString(items));
    }

    /** Taps the time preference's row and sets the time in its picker. */
    static void time(PreferenceFragment screen, String key, int hour, int minute) {
        tap(screen, key);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getFragmentManager()
                .findFragmentByTag(key)).getDialog();
        TimePicker picker = MailScreensTest.find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The settings screen the mail screen's menu opens, to be left (paused) by the test. */
    static ActivityController<AccountSettings> settingsController(Activity mailScreen) {
        assertTrue(shadowOf(mailScreen).clickMenuItem(R.id.account_settings));
        return Robolectric.buildActivity(AccountSettings.class,
                shadowOf(mailScreen).getNextStartedActivity()).setup();
    }

    /** The next mail check's alarm, or null. */
    ShadowAlarmManager.ScheduledAlarm nextCheck() {
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
    }

    @Test
    public void accountSettingsOpenFromTheMailScreenComposeAndTheLoginNotification()
            throws Exception {
        Activity a = start();
        Activity settings = settings(a);
        assertEquals("Me", settings.getTitle().toString());
        assertEquals(Arrays.asList("General", "Incoming server settings", "Inbox check frequency",
                "Folders", "About", "Open-source licences"), headers(settings));
        open(settings, "General", GeneralPreferences.class);
        AboutPreferenceFragment about = open(settings, "About", AboutPreferenceFragment.class);
        assertEquals("1.0", about.findPreference("version_number").getSummary().toString());
        OpenSourceLicensesFragment licences =
                open(settings, "Open-source licences", OpenSourceLicensesFragment.class);
        assertTrue(((TextView) MailScreensTest.find(licences.getView(), TextView.class))
                .getText().toString().contains("Apache License 2.0"));
        // The general settings' About row opens the same screen
        GeneralPreferences general = open(settings, "General", GeneralPreferences.class);
        tap(general, "about");
        assertTrue(settings.getFragmentManager().getFragments().get(0)
                instanceof AboutPreferenceFragment);

        // Compose's menu opens the settings of the account it writes from
        assertTrue(shadowOf(a).clickMenuItem(R.id.compose));
        Activity compose = MailScreensTest.next(a);
        assertTrue(shadowOf(compose).clickMenuItem(COMPOSE_ACCOUNT_SETTINGS));
        Activity fromCompose = MailScreensTest.next(compose);
        assertTrue(fromCompose instanceof AccountSettings);
        assertEquals("Me", fromCompose.getTitle().toString());

        // So does the notification that the account's password was refused
        long accountId = Account.getDefaultAccountId(mContext);
        NotificationController.getInstance(mContext).notifyLoginFailed(accountId);
        NotificationManager nm =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Activity fromNotification = Robolectric.buildActivity(AccountSettings.class, intent)
                .setup().get();
        assertEquals("Me", fromNotification.getTitle().toString());
        assertTrue(headers(fromNotification).contains("Folders"));
    }

    @Test
    public void generalPreferencesReachWhereTheAppReadsThem() throws Exception {
        Activity a = start();
        Activity settings = settings(a);
        GeneralPreferences general = open(settings, "General", GeneralPreferences.class);
        Preferences prefs = Preferences.getInstance(mContext);

        pick(general, "auto_advance", 1);
        assertEquals(1, prefs.getAutoAdvance());
        tap(general, "record_sent_address");
        assertTrue(!prefs.isRecentSentEnabled());
        tap(general, "record_sent_address");
        assertTrue(prefs.isRecentSentEnabled());
        tap(general, "emailActivity_back_press_flag");
        assertTrue(prefs.isEmailActivityBackPressFlagEnabled());
        tap(general, "apply_dark_theme_flag");
        assertTrue(prefs.isApplyDarkThemeFlagEnabled());

        // The watch's inbox row: WearEmailControllerServiceTest.vipFilterSettingResetsWatchList

        // The text size picked (Huge, 28) is the size of the message's text
        tap(general, "text_message_font_size");
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        sizes.getListView().getAdapter().getView(4, null, sizes.getListView()).performClick();
        idle();
        assertEquals("Huge", general.findPreference("text_message_font_size").getSummary());
        MailScreensTest.waitForSyncs(mContext);
        mail.deliver("Hello", "First message");
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        MailScreensTest.waitFor("the inbox", () -> MailScreensTest.subjects(a).contains("Hello"));
        MailScreensTest.tapRow(a, "Hello");
        MailScreensTest.waitFor("the message",
                () -> MailScreensTest.shownMessage(a)[0].equals("Hello"));
        com.android.email.view.RigidWebViewWrapper body =
                (com.android.email.view.RigidWebViewWrapper) a.findViewById(R.id.message_content);
        assertEquals(Math.round(28 * 0.6f), body.webView.getSettings().getDefaultFontSize());
    }

    @Test
    public void outOfOfficeOpensForAnExchangeAccount() throws Exception {
        Account account = new Account();
        account.mDisplayName = "Work";
        account.mEmailAddress = "me@example.test";
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv, "eas://me:secret@127.0.0.1:1");
        account.save(mContext);
        Activity settings = Robolectric.buildActivity(AccountSettings.class,
                AccountSettings.createAccountSettingsIntent(mContext, account.mId, "Work"))
                .setup().get();
        assertEquals("Work", settings.getTitle().toString());
        open(settings, "Out of office", OutOfOfficeFragment.class);
    }

    @Test
    public void peakTimeScheduleIsSavedAndTheMailCheckFollowsIt() throws Exception {
        Activity a = start();
        ActivityController<AccountSettings> c = settingsController(a);
        InboxCheckFrequencyFragment screen =
                open(c.get(), "Inbox check frequency", InboxCheckFrequencyFragment.class);
        assertNull("never checked yet", nextCheck());
        // Every day from 00:00 to 23:59 is peak time, checked every 5 minutes; never off peak
        tap(screen, "multi_peak_time_days");
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 7; i++) {
            shadowOf(days).clickOnItem(i);
        }
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        time(screen, "peak_time_start_time", 0, 0);
        time(screen, "peak_time_end_time", 23, 59);
        pick(screen, "peak_time_frequency", 1);
        pick(screen, "off_peak_time_frequency", 0);
        c.pause();

        Account account = Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
        assertEquals(127, account.getPeakDays());
        assertEquals(0, account.getPeakStartMinute());
        assertEquals(23 * 60 + 59, account.getPeakEndMinute());
        assertEquals(5, account.getPeakSyncInterval());
        assertEquals(Account.CHECK_INTERVAL_NEVER, account.getSyncInterval());
        // Peak time all day: the mail is checked within 5 minutes (at 23:59, at midnight)
        ShadowAlarmManager.ScheduledAlarm check = nextCheck();
        assertNotNull(check);
        assertTrue(check.triggerAtTime <= SystemClock.elapsedRealtime() + 5 * 60000);
    }

    @Test
    public void theOtherPeakTimeScreenOpensFromItsIntentAndSavesTheSchedule() throws Exception {
        mail.account();
        Account account = Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
        ActivityController<InboxCheckFrequencyActivity> c = Robolectric.buildActivity(
                InboxCheckFrequencyActivity.class,
                new Intent(mContext, InboxCheckFrequencyActivity.class).putExtra("account", account))
                .setup();
        PreferenceActivity screen = c.get();
        tap(screen.findPreference("off_peak_time_frequency"), screen.getListView());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        c.pause();
        assertEquals(15, Account.restoreAccountWithId(mContext, account.mId).getSyncInterval());
        long in = nextCheck().triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(in > 10 * 60000 && in <= 15 * 60000);
    }

    /** The folders of the account's local copy, by name: their ids. */
    long folder(long accountId, String name) {
        return EmailContent.getIds(mContext, Mailbox.CONTENT_URI, "accountKey=? AND displayName=?",
                new String[] {Long.toString(accountId), name}, null)[0];
    }

    int messages(long mailboxId) {
        return EmailContent.count(mContext, EmailContent$Message.CONTENT_URI, "mailboxKey=?",
                new String[] {Long.toString(mailboxId)});
    }

    /** The row of the folders-to-sync list that shows the folder, built as the list builds it. */
    static View row(MailboxesToSyncFragment screen, String name) {
        ListView list = (ListView) screen.getView().findViewById(R.id.folder_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FolderOperationUtilities.Folder) list.getAdapter().getItem(i))
                    .getDisplayName())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void foldersTickedToSyncAreSyncedByTheNextMailCheck() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mail.mServer.getImap().getPort(), "me", "secret");
        for (String name : new String[] { "Work", "Other" }) {
            jakarta.mail.Folder folder = store.getFolder(name);
            folder.create(jakarta.mail.Folder.HOLDS_MESSAGES);
            folder.appendMessages(new jakarta.mail.Message[] { GreenMailUtil.newMimeMessage(
                    "From: Boss <boss@example.test>\r\nSubject: " + name + "\r\n\r\nSoon\r\n") });
        }
        store.close();
        Activity a = start();
        long accountId = Account.getDefaultAccountId(mContext);
        long work = folder(accountId, "Work");
        long other = folder(accountId, "Other");
        ActivityController<AccountSettings> c = settingsController(a);
        // The mail is checked every 5 minutes
        InboxCheckFrequencyFragment frequency =
                open(c.get(), "Inbox check frequency", InboxCheckFrequencyFragment.class);
        pick(frequency, "off_peak_time_frequency", 1);
        MailboxesToSyncFragment folders = open(c.get(), "Folders", MailboxesToSyncFragment.class);
        MailScreensTest.waitFor("the folders", () -> ((ListView) folders.getView()
                .findViewById(R.id.folder_list)).getAdapter().getCount() > 0);
        row(folders, "Work").findViewById(R.id.folder_checkbox).performClick();
        MailScreensTest.waitFor("Work ticked",
                () -> Mailbox.restoreMailboxWithId(mContext, work).mSyncInterval == -5);

        // The alarm's mail check syncs the ticked folder, not the other
        ShadowAlarmManager.ScheduledAlarm check = nextCheck();
        Robolectric.buildService(MailService.class, shadowOf(check.operation).getSavedIntent())
                .create().startCommand(0, 1);
        MailScreensTest.waitFor("Work's mail", () -> messages(work) == 1);
        assertEquals(0, messages(other));
        assertTrue(Arrays.toString(Mailbox.getSyncedMailboxIds(mContext, accountId)),
                Arrays.equals(new long[] {work}, Mailbox.getSyncedMailboxIds(mContext, accountId)));
    }

    @Test
    public void aFolderRowOpensItsSettingsWhichTheNextSyncFollows() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mail.mServer.getImap().getPort(), "me", "secret");
        jakarta.mail.Folder folder = store.getFolder("Work");
        folder.create(jakarta.mail.Folder.HOLDS_MESSAGES);
        folder.appendMessages(new jakarta.mail.Message[] {
                GreenMailUtil.newMimeMessage("From: Boss <boss@example.test>\r\nSubject: Old\r\n"
                        + "Date: " + new MailDateFormat().format(new Date(System.currentTimeMillis()
                                - 40L * 24 * 60 * 60 * 1000)) + "\r\n\r\nLong ago\r\n"),
                GreenMailUtil.newMimeMessage("From: Boss <boss@example.test>\r\nSubject: New\r\n"
                        + "\r\nJust now\r\n") });
        store.close();
        Activity a = start();
        long work = folder(Account.getDefaultAccountId(mContext), "Work");
        Activity settings = settings(a);
        MailboxesToSyncFragment folders = open(settings, "Folders", MailboxesToSyncFragment.class);
        MailScreensTest.waitFor("the folders", () -> ((ListView) folders.getView()
                .findViewById(R.id.folder_list)).getAdapter().getCount() > 0);
        row(folders, "Work").findViewById(R.id.folder_name).performClick();
        Activity mailboxSettings = MailScreensTest.next(settings);
        assertTrue(mailboxSettings instanceof MailboxSettings);
        MailboxSettingsFragment screen = (MailboxSettingsFragment)
                mailboxSettings.getFragmentManager().getFragments().get(0);
        MailScreensTest.waitFor("the folder's settings",
                () -> screen.findPreference("sync_mailbox").isEnabled());

        // One day back: the folder's sync that follows brings the new message, not the old one
        pick(screen, "sync_window", 0);
        assertEquals("One day", screen.findPreference("sync_window").getSummary());
        MailScreensTest.waitFor("the window saved",
                () -> Mailbox.restoreMailboxWithId(mContext, work).mSyncLookback == 1);
        MailScreensTest.waitFor("the sync", () -> messages(work) == 1);
        assertEquals("New", EmailContent$Message.restoreMessageWithId(mContext,
                EmailContent.getIds(mContext, EmailContent$Message.CONTENT_URI, "mailboxKey=?",
                        new String[] {Long.toString(work)}, null)[0]).mSubject);
        tap(screen, "sync_mailbox");
        MailScreensTest.waitFor("Work synced",
                () -> Mailbox.restoreMailboxWithId(mContext, work).mSyncInterval == -5);
    }
}
