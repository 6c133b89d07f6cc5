package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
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
import com.android.email.activity.setup.OpenSourceLicensesFragment;
import com.android.email.utils.AboutPreferenceFragment;
import com.android.email.wear.WearEmailControllerService;
import com.android.emailcommon.provider.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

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
    public void tearDown() {
        mail.tearDown();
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
    static <T extends Fragment> T open(Activity settings, String title, Class<T> type) {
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
        Preference preference = screen.findPreference(key);
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** Taps the list preference's row and picks the item in its dialog. */
    static void pick(PreferenceFragment screen, String key, int item) {
        tap(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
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

        // The watch's inbox mode tells the watch service that its filter changed
        pick(general, "wearable_inbox_mode", 1);
        assertEquals(1, prefs.getWearableInboxMsgMode());
        Intent service = shadowOf(settings.getApplication()).getNextStartedService();
        assertEquals(WearEmailControllerService.class.getName(),
                service.getComponent().getClassName());
        assertEquals("setting_changed_filter", service.getStringExtra("create_service_mode"));

        // The text size picked (Huge, 28) is the size of the message's text
        tap(general, "text_message_font_size");
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        sizes.getListView().getAdapter().getView(4, null, sizes.getListView()).performClick();
        idle();
        assertEquals("Huge", general.findPreference("text_message_font_size").getSummary());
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
}
