package com.android.email.activity;

import static com.android.email.activity.MessageListTest.choose;
import static com.android.email.activity.MessageListTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.email.AppLauncher;
import com.android.email.Controller;
import com.android.email.ControllerTest;
import com.android.email.Email;
import com.android.email.NotificationController;
import com.android.email.NotificationControllerTest;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.RefreshManager;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.dependedpackages.DependedPackageInfo;
import com.android.email.dependedpackages.DependedPackageManager;
import com.android.email.provider.EmailProvider;
import com.android.email.utils.BatteryOptimizationReceiver;
import com.android.email.utils.ThemeUtils;
import com.android.email.view.RigidWebViewWrapper;
import com.android.email.view.RigidWebViewWrapper$WebAppInterface;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.android.providers.calendar.CalendarProvider;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.teltario.contract.TaskContract$TaskInfo;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The mail screens as a user meets them, from the app's start (the launcher's Welcome), with the
 * account's servers on a GreenMail server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MailScreensTest {
    /** The compose screen's subject and body fields and its send command. */
    static final int SUBJECT = 0x7f1000d5;
    static final int BODY = 0x7f1000d6;
    static final int SEND = 0x7f100238;
    /** The tag of the dialog in which account setup reports a failed check of the settings. */
    static final String CHECK_ERROR = "AccountCheckSettingsFragment.error";

    GreenMail mServer;
    GreenMailUser mUser;
    Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap") });
        mServer.start();
        mUser = mServer.setUser("me@example.test", "me", "secret");
        mContext = freshApp();
    }

    /**
     * The app as on a fresh start: its provider, no Controller, RefreshManager, attachment batch,
     * preferences or notification controller of an earlier test yet, the default theme (an
     * earlier test's choice stays in ThemeUtils' static), and the contacts allowed (compose and
     * OAuth2 setup ask for them).
     */
    static Context freshApp() throws Exception {
        // Nor work of an earlier test that did not settle at its end.
        settle();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        for (Class<?> c : new Class<?>[] { Controller.class, RefreshManager.class,
                Class.forName("com.android.email.provider.EmailProvider$AttachmentUpdateHandler") }) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field preferences = Preferences.class.getDeclaredField("sPreferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        NotificationControllerTest.freshController();
        // Nor what it found of the apps it depends on (the chat app).
        Field version = DependedPackageInfo.class.getDeclaredField("versionCode");
        version.setAccessible(true);
        version.setInt(DependedPackageManager.getInfo(null, "mobisocial.omlet"), -1);
        // A new process starts in the default theme.
        ThemeUtils.currentTheme = ThemeUtils.DEFAULT_THEME;
        ThemeUtils.themeUpdated = true;
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        settle();
        mServer.stop();
    }

    /**
     * Lets the background work the test leaves (the Controller's queued jobs, such as the opening
     * sync of a screen the test ends on, and the tasks and loaders) end while the test's app and
     * provider are there: else it runs on into the next test's provider.
     */
    static void settle() {
        try {
            Field instance = Controller.class.getDeclaredField("sInstance");
            Field executor = Controller.class.getDeclaredField("mExecutor");
            instance.setAccessible(true);
            executor.setAccessible(true);
            Controller controller = (Controller) instance.get(null);
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long end = System.currentTimeMillis() + 20000;
            boolean idle;
            do {
                assertTrue("the test's background work ended", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
                if (controller != null) {
                    ((ExecutorService) executor.get(controller)).submit(() -> { })
                            .get(20, TimeUnit.SECONDS);
                }
            } while (!idle || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the account's syncs (the opening one too) to end: a refresh asked meanwhile is
     * refused.
     */
    static void waitForSyncs(Context context) {
        long account = Account.getDefaultAccountId(context);
        waitFor("the syncs", () -> !RefreshManager.getInstance(context).isRefreshing(account));
    }

    void deliver(String subject, String body) throws Exception {
        mUser.deliver(GreenMailUtil.newMimeMessage("From: You <you@example.test>\r\n"
                + "To: me@example.test\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n"));
    }

    /** An account used before: its servers are GreenMail's and its folders are known. */
    void account() throws Exception {
        account("imap://me:secret@127.0.0.1:" + mServer.getImap().getPort());
    }

    /** The same, receiving from the server the uri names. */
    long account(String incoming) throws Exception {
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv, incoming);
        account.mHostAuthSend = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthSend,
                "smtp://me:secret@127.0.0.1:" + mServer.getSmtp().getPort());
        account.save(mContext);
        RefreshManager.getInstance(mContext).refreshMailboxList(account.mId);
        waitFor("the folder list", () -> Mailbox.findMailboxOfType(mContext, account.mId,
                Mailbox.TYPE_INBOX) != -1);
        return account.mId;
    }

    /** Starts the app as its launcher does, and goes on to the screen it opens. */
    static Activity start() throws Exception {
        return next(Robolectric.buildActivity(Welcome.class).setup().get());
    }

    /** The screen the activity started, built and shown. */
    static Activity next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, next);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(c, next).setup().get();
    }

    /** A setup screen's form: fills it in, presses Next and waits for the server check. */
    static void submit(Activity form, String server, int port, String user, String password) {
        waitFor("an earlier error closed",
                () -> form.getFragmentManager().findFragmentByTag(CHECK_ERROR) == null);
        ((EditText) form.findViewById(R.id.account_server)).setText(server);
        ((EditText) form.findViewById(R.id.account_port)).setText(Integer.toString(port));
        ((EditText) form.findViewById(R.id.account_username)).setText(user);
        ((EditText) form.findViewById(R.id.account_password)).setText(password);
        form.findViewById(R.id.next).performClick();
        waitFor("the check of the settings", () -> form.isFinishing() || form.getFragmentManager()
                .findFragmentByTag(CHECK_ERROR) != null);
    }

    /** The subjects the message list shows, one a row. */
    static ArrayList<String> subjects(Activity a) {
        ArrayList<String> out = new ArrayList<String>();
        ExpandableListView list = find(a.getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            Cursor c = (Cursor) adapter.getGroup(i);
            int column = c.getColumnIndex("subject");
            out.add(c.getString(column >= 0 ? column : c.getColumnIndex("threadTopic")));
        }
        return out;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of the message list that shows the subject. */
    static void tapRow(Activity a, String subject) {
        ExpandableListView list = find(a.getWindow().getDecorView(), ExpandableListView.class);
        int group = subjects(a).indexOf(subject);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
                + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getExpandableListAdapter().getGroupId(group));
    }

    /** The message shown: its subject, its sender, and the page on its web view. */
    static String[] shownMessage(Activity a) {
        View view = a.findViewById(R.id.message_content);
        if (view == null) {
            return new String[] { "", "", "" };
        }
        RigidWebViewWrapper body = (RigidWebViewWrapper) view;
        shadowOf(body.webView).performSuccessfulPageLoadClientCallbacks();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(body.webView).getLastLoadDataWithBaseURL();
        return new String[] { text(a, R.id.subject), text(a, R.id.from),
                page == null ? "" : page.data };
    }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** The account with the messages delivered to it (the last one newest); the first opens. */
    Activity openMessage(String... subjects) throws Exception {
        for (String subject : subjects) {
            deliver(subject, "About " + subject);
        }
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).containsAll(Arrays.asList(subjects)));
        tapRow(a, subjects[0]);
        waitFor("the message", () -> shownMessage(a)[0].equals(subjects[0]));
        return a;
    }

    /** The message with the subject, as the app keeps it. */
    EmailContent$Message message(String subject) {
        Cursor c = mContext.getContentResolver().query(EmailContent$Message.CONTENT_URI,
                new String[] { "_id" }, "subject=?", new String[] { subject }, null);
        try {
            return c.moveToFirst()
                    ? EmailContent$Message.restoreMessageWithId(mContext, c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    /** Whether the drawer is open, once its slide has run (a screen drives it as it draws). */
    static boolean drawerOpen(DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer.isDrawerOpen(Gravity.START);
    }

    /** The folders the drawer lists. */
    static ArrayList<String> folders(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.mailbox_list_fragment_container)
                .findViewById(android.R.id.list);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FolderOperationUtilities.Folder) list.getAdapter().getItem(i))
                    .getDisplayName());
        }
        return names;
    }

    boolean inTrash(String subject) {
        EmailContent$Message m = message(subject);
        return m.mMailboxKey == Mailbox.findMailboxOfType(mContext, m.mAccountKey,
                Mailbox.TYPE_TRASH);
    }

    /** The dialog the screen shows under the tag "dialog". */
    static AlertDialog dialog(Activity a) {
        a.getFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("dialog"))
                .getDialog();
    }

    /** Opens the screen's menu and picks the item, which must show there. */
    static void pickMenu(Activity a, int id) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        assertTrue(a.getResources().getResourceEntryName(id) + " in the menu",
                item != null && item.isVisible());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    @Test
    public void withNoAccountTheUserSetsOneUpByHandAndSeesTheInbox() throws Exception {
        deliver("Welcome", "Glad you are here");
        Activity chooser = start();
        ListView types = find(chooser.getWindow().getDecorView(), ListView.class);
        types.performItemClick(types.getChildAt(0), 0, 0);
        Activity basics = next(chooser);
        ((EditText) basics.findViewById(R.id.account_email)).setText("me@example.test");
        ((EditText) basics.findViewById(R.id.account_password)).setText("wrong");
        basics.findViewById(R.id.next).performClick();
        waitFor("the duplicate check", () -> shadowOf(basics).peekNextStartedActivity() != null);
        Intent incomingIntent = shadowOf(basics).peekNextStartedActivity();
        Activity incoming = next(basics);

        // The settings are checked against the server: a wrong password is refused.
        submit(incoming, "127.0.0.1", mServer.getImap().getPort(), "me", "wrong");
        DialogFragment error = (DialogFragment) incoming.getFragmentManager()
                .findFragmentByTag(CHECK_ERROR);
        assertNotNull("a wrong password must be refused", error);
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals("Username or password incorrect.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        submit(incoming, "127.0.0.1", mServer.getImap().getPort(), "me", "secret");
        shadowOf(basics).receiveResult(incomingIntent, shadowOf(incoming).getResultCode(),
                shadowOf(incoming).getResultIntent());

        Activity outgoing = next(basics);
        assertEquals("secret", text(outgoing, R.id.account_password));
        submit(outgoing, "127.0.0.1", mServer.getSmtp().getPort(), "me", "secret");
        Activity options = next(outgoing);
        options.findViewById(R.id.next).performClick();
        waitFor("the account saved", () -> shadowOf(options).peekNextStartedActivity() != null);

        // Setup ends on the new account's inbox, with the server's messages.
        Activity done = next(options);
        waitFor("the app's start", () -> shadowOf(done).peekNextStartedActivity() != null);
        Activity welcome = next(done);
        Activity inbox = next(welcome);
        waitFor("the inbox", () -> subjects(inbox).contains("Welcome"));
    }

    @Test
    public void startWithAnAccountListsTheInboxItsFoldersAndNewMail() throws Exception {
        deliver("Hello", "First message");
        deliver("Lunch", "At noon");
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mServer.getImap().getPort(), "me", "secret");
        Folder work = store.getFolder("Work");
        work.create(Folder.HOLDS_MESSAGES);
        work.appendMessages(new jakarta.mail.Message[] { GreenMailUtil.newMimeMessage(
                "From: Boss <boss@example.test>\r\nSubject: Report\r\n\r\nBy Friday\r\n") });
        store.close();
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).containsAll(Arrays.asList("Hello", "Lunch")));

        // The drawer lists the account's folders; picking one shows its messages.
        ListView folders = (ListView) a.findViewById(R.id.mailbox_list_fragment_container)
                .findViewById(android.R.id.list);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            names.add(((FolderOperationUtilities.Folder) folders.getAdapter().getItem(i))
                    .getDisplayName());
        }
        assertTrue(names.toString(), names.contains("Inbox") && names.contains("Work"));
        folders.performItemClick(null, names.indexOf("Work"), 0);
        waitFor("the Work folder", () -> subjects(a).equals(Arrays.asList("Report")));
        ((ListView) a.findViewById(R.id.mailbox_list_fragment_container)
                .findViewById(android.R.id.list)).performItemClick(null, names.indexOf("Inbox"), 0);
        waitFor("the inbox again", () -> subjects(a).contains("Hello"));

        // Pulling the list down brings the mail that came meanwhile.
        deliver("News", "Just in");
        ExpandableListView list = find(a.getWindow().getDecorView(), ExpandableListView.class);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 3000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 3000, 0));
        waitFor("the new mail", () -> subjects(a).contains("News"));
    }

    /** New mail is notified until the user opens the inbox it came to. */
    @Test
    public void openingTheInboxTakesItsNewMailNotificationDown() throws Exception {
        account();
        // As the app's start does with an account
        Email.updateServices(mContext);
        long accountId = Account.getDefaultAccountId(mContext);
        deliver("Hello", "First message");
        RefreshManager.getInstance(mContext).refreshMailbox(
                Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX), accountId, false);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE));
        int id = NotificationController.getInstance(mContext).getNotificationId(accountId);
        waitFor("the notification", () -> notifications.getNotification(id) != null);

        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        assertNull(notifications.getNotification(id));

    }

    /**
     * The weekly alarm (armed again when the clock is set) marks the battery check due; the mail
     * screen then offers the battery settings, and its button opens them.
     */
    @Test
    public void weeklyAlarmOffersTheBatterySettings() throws Exception {
        account();
        mContext.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's own alarm (work left over from another test may have armed the mail check)
        ShadowAlarmManager.ScheduledAlarm weekly = shadowOf((AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(alarm -> BatteryOptimizationReceiver.class.getName().equals(shadowOf(
                        alarm.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().get();
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.getIntervalMs());
        weekly.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Activity a = start();
        DialogFragment offer = (DialogFragment) a.getFragmentManager()
                .findFragmentByTag("BatteryOptimizationDialog");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void openAMessage() throws Exception {
        deliver("Hello", "First message");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        tapRow(a, "Hello");
        waitFor("the message", () -> shownMessage(a)[2].contains("First message"));
        assertEquals("Hello", shownMessage(a)[0]);
        assertEquals("You", shownMessage(a)[1]);
    }

    @Test
    public void replyToAMessageAndSendIt() throws Exception {
        deliver("Hello", "First message");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        tapRow(a, "Hello");
        waitFor("the message", () -> shownMessage(a)[0].equals("Hello"));
        a.findViewById(R.id.message_action_reply).performClick();
        Activity reply = next(a);
        waitFor("the reply", () -> text(reply, SUBJECT).equals("Re: Hello"));
        ((EditText) reply.findViewById(BODY)).setText("Thanks");
        assertTrue(shadowOf(reply).clickMenuItem(SEND));
        waitFor("the reply on the server", () -> mServer.getReceivedMessages().length == 2);
        MimeMessage sent = mServer.getReceivedMessages()[1];
        assertEquals("Re: Hello", sent.getSubject());
        // The new text, the original's header, then the original.
        String body = GreenMailUtil.getBody(sent).replace("\r\n", "\n");
        assertTrue(body, body.matches("(?s)Thanks\n+-+ Original message -+\nFrom: You.*"
                + "\nSubject: Hello\n+First message\s*"));

        // A new message without a recipient is refused, with the reason.
        a.onBackPressed();
        assertTrue(shadowOf(a).clickMenuItem(R.id.compose));
        Activity compose = next(a);
        ((EditText) compose.findViewById(SUBJECT)).setText("No one");
        assertTrue(shadowOf(compose).clickMenuItem(SEND));
        waitFor("the refusal", () -> "Add at least one recipient.".equals(
                ShadowToast.getTextOfLatestToast()));
        assertEquals(2, mServer.getReceivedMessages().length);
    }

    /** Opens the newer of two messages; the bar by the message goes to the next one and back. */
    Activity openAMessageAndMoveThroughTheList() throws Exception {
        deliver("Hello", "First message");
        deliver("Lunch", "At noon");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).containsAll(Arrays.asList("Hello", "Lunch")));
        tapRow(a, "Lunch");
        waitFor("the message", () -> shownMessage(a)[0].equals("Lunch"));
        View bar = a.findViewById(R.id.message_command_buttons);
        waitFor("the next button", () -> bar.isShown() && bar.findViewById(R.id.next).isEnabled());
        bar.findViewById(R.id.next).performClick();
        waitFor("the next message", () -> shownMessage(a)[0].equals("Hello"));
        bar.findViewById(R.id.prev).performClick();
        waitFor("the message before", () -> shownMessage(a)[0].equals("Lunch"));
        return a;
    }

    @Test
    public void aPhoneMovesFromAMessageToTheNextAndBack() throws Exception {
        Activity a = openAMessageAndMoveThroughTheList();
        // The buttons below the message shown last still answer.
        a.findViewById(R.id.message_action_reply).performClick();
        assertEquals("com.teltario.email.intent.action.REPLY",
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletShowsListAndMessageSideBySideAndMovesThroughTheList() throws Exception {
        Activity a = openAMessageAndMoveThroughTheList();
        assertTrue(a.findViewById(R.id.message_list_container).isShown());
        assertTrue(a.findViewById(R.id.message_view_container).isShown());
    }

    @Test
    public void backAndUpLeaveEachStateOfThePhoneScreen() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mServer.getImap().getPort(), "me", "secret");
        store.getFolder("Work").create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
        store.getFolder("Work.Plans").create(Folder.HOLDS_MESSAGES);
        store.close();
        Activity a = openMessage("Hello");
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // A message goes back to its list; Up on the inbox opens the drawer, back shuts it.
        a.onBackPressed();
        waitFor("the list", () -> subjects(a).contains("Hello"));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor("the drawer open", () -> drawerOpen(drawer));
        a.onBackPressed();
        waitFor("the drawer shut", () -> !drawerOpen(drawer));

        // A folder picked again shows its subfolders; back goes up to the top folders.
        ArrayList<String> top = folders(a);
        ((ListView) a.findViewById(R.id.mailbox_list_fragment_container)
                .findViewById(android.R.id.list)).performItemClick(null, top.indexOf("Work"), 0);
        waitFor("the Work folder", () -> subjects(a).isEmpty());
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor("the drawer open", () -> drawerOpen(drawer));
        ((ListView) a.findViewById(R.id.mailbox_list_fragment_container)
                .findViewById(android.R.id.list)).performItemClick(null, top.indexOf("Work"), 0);
        assertEquals(Arrays.asList("Plans"), folders(a));
        a.onBackPressed();
        assertEquals(top, folders(a));
        a.onBackPressed();
        waitFor("the drawer shut", () -> !drawerOpen(drawer));

        // Back from another folder goes to the inbox, and from the inbox out of the app.
        a.onBackPressed();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theMailScreenOpensTheAccountsSettings() throws Exception {
        deliver("Hello", "First message");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        pickMenu(a, R.id.account_settings);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(Account.getDefaultAccountId(mContext),
                settings.getLongExtra("AccountSettings.account_id", -1));
    }

    /** Searches the server from the inbox's action bar; the results come in a new screen. */
    Activity searchTheServer() throws Exception {
        deliver("Hello", "First message");
        deliver("Lunch", "At noon");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).containsAll(Arrays.asList("Hello", "Lunch")));
        pickMenu(a, R.id.search);
        ((SearchView) a.getActionBar().getCustomView()).setQuery("Lunch", true);
        Activity results = next(a);
        waitFor("the results", () -> subjects(results).equals(Arrays.asList("Lunch")));
        return results;
    }

    @Test
    public void aPhoneSearchesTheServerInItsOnePane() throws Exception {
        assertNotNull(searchTheServer().findViewById(R.id.main_pane));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletSearchesTheServerBesideTheMessagePane() throws Exception {
        assertNotNull(searchTheServer().findViewById(R.id.threePaneLayout));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletsMessageBarAndMenuToggleTheMessageAndBackClosesItsPane() throws Exception {
        Activity a = openMessage("Hello");
        a.findViewById(R.id.message_action_read_toggle).performClick();
        waitFor("unread", () -> !message("Hello").mFlagRead);
        pickMenu(a, R.id.toggle_favorite);
        waitFor("starred", () -> message("Hello").mFlagFavorite);
        a.onBackPressed();
        waitFor("the message pane shut", () -> a.findViewById(R.id.message_content) == null);
        assertTrue(subjects(a).contains("Hello"));
    }

    @Test
    public void aDeletedMessageGivesWayAsTheAutoAdvanceSettingSays() throws Exception {
        deliver("One", "1");
        deliver("Two", "2");
        deliver("Three", "3");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).size() == 3);
        tapRow(a, "Two");
        // Older (1), newer (0), then back to the list (2), whose last message went.
        String[][] rounds = { { "1", "Two", "One" }, { "0", "One", "Three" }, { "2", "Three", "" } };
        // The order the message view goes by, which learns of a deletion after the list does
        Field ui = EmailActivity.class.getDeclaredField("mUIController");
        ui.setAccessible(true);
        UIControllerBase controller = (UIControllerBase) ui.get(a);
        int[] left = { 3 };
        for (String[] round : rounds) {
            Preferences.getInstance(mContext).setAutoAdvance(Integer.parseInt(round[0]));
            waitFor(round[1], () -> shownMessage(a)[0].equals(round[1]));
            View bar = a.findViewById(R.id.message_command_buttons);
            waitFor("its neighbours", () -> round[2].isEmpty()
                    || controller.getMessageOrderManager().getCursorCount() == left[0]
                    && (bar.findViewById(R.id.prev).isEnabled()
                    || bar.findViewById(R.id.next).isEnabled()));
            left[0]--;
            pickMenu(a, R.id.delete);
            waitFor("the trash", () -> inTrash(round[1]));
            waitFor(round[2], () -> shownMessage(a)[0].equals(round[2]));
        }
        waitFor("the empty list", () -> subjects(a).isEmpty());
    }

    @Test
    public void aMeetingIsAnsweredShownInTheCalendarAndItsCancellationClearsIt() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        ContentResolver cr = mContext.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.test");
        v.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(
                cr.insert(CalendarContract.Calendars.CONTENT_URI, v)));
        v.remove(CalendarContract.Calendars.ACCOUNT_NAME);
        v.put(CalendarContract.Events.TITLE, "Planning");
        v.put(CalendarContract.Events.DTSTART, 1767261600000L);
        v.put(CalendarContract.Events.DTEND, 1767265200000L);
        v.put("sync_data2", "uid-1");
        long event = ContentUris.parseId(cr.insert(CalendarContract.Events.CONTENT_URI, v));
        v.clear();
        v.put(CalendarContract.Attendees.EVENT_ID, event);
        v.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "me@example.test");
        cr.insert(CalendarContract.Attendees.CONTENT_URI, v);
        deliver("Planning", "Shall we meet?");
        deliver("Planning is off", "We shan't.");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).size() == 2);
        // As the server marked them: an invitation (4) and a cancellation (8) of the event.
        String info = new PackedString.Builder().put("UID", "uid-1").put("TITLE", "Planning")
                .put("DTSTART", "20260101T100000Z").put("DTEND", "20260101T110000Z").toString();
        for (String[] m : new String[][] { { "Planning", "4" }, { "Planning is off", "8" } }) {
            v.clear();
            v.put("flags", Integer.parseInt(m[1]));
            v.put("meetingInfo", info);
            cr.update(ContentUris.withAppendedId(EmailContent$Message.CONTENT_URI,
                    message(m[0]).mId), v, null, null);
        }

        // Accepted and sent now: the organizer hears it and the calendar keeps it.
        tapRow(a, "Planning");
        waitFor("the meeting bar", () -> a.findViewById(R.id.meeting_bar).isShown());
        a.findViewById(R.id.btn_meeting_accept).performClick();
        AlertDialog answer = dialog(a);
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> "Meeting accepted".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the answer", () -> mServer.getReceivedMessagesForDomain("you@example.test")
                .length == 1);
        waitFor("the calendar", () -> Utility.queryLong(mContext,
                CalendarContract.Attendees.CONTENT_URI, new String[] { "attendeeStatus" },
                "event_id=?", new String[] { Long.toString(event) }, null, 0)
                == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        // Answered after editing, the reply opens in compose.
        a.findViewById(R.id.btn_meeting_decline).performClick();
        answer = dialog(a);
        answer.getListView().setItemChecked(0, true);
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the reply", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(shadowOf(a).getNextStartedActivity().getAction().endsWith("REPLY_INVITATION"));
        // Tentative and sent now: the toast and the calendar both say tentative.
        a.findViewById(R.id.btn_meeting_tentative).performClick();
        dialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> mContext.getString(R.string.message_view_tentative_toast)
                .equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the calendar", () -> Utility.queryLong(mContext,
                CalendarContract.Attendees.CONTENT_URI, new String[] { "attendeeStatus" },
                "event_id=?", new String[] { Long.toString(event) }, null, 0)
                == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
        // The meeting's button shows it in the calendar.
        a.findViewById(R.id.header_meeting_process).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString()
                .startsWith("content://com.android.calendar/time/"));

        // The cancellation's button takes the event from the calendar, and the message away.
        a.onBackPressed();
        waitFor("the list", () -> subjects(a).size() == 2 && find(a.getWindow().getDecorView(),
                ExpandableListView.class).getChildCount() > 0);
        tapRow(a, "Planning is off");
        waitFor("the cancellation", () -> a.findViewById(R.id.header_meeting_process).isShown());
        a.findViewById(R.id.header_meeting_process).performClick();
        assertNull(Utility.queryLong(mContext, ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, event), new String[] { "_id" }, null, null,
                null, 0));
        waitFor("the trash", () -> inTrash("Planning is off"));
        // Done, so no failure is told.
        assertFalse("the failure toast", ShadowToast.showedToast(
                mContext.getString(R.string.toast_meeting_update_failed)));
    }

    @Test
    public void anAttachmentIsSavedOnATapThenOpensInAViewer() throws Exception {
        byte[] data = new byte[40 * 1024];
        ControllerTest.deliverPhoto(mUser, data);
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Photo"));
        tapRow(a, "Photo");
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.attachments);
        waitFor("the attachment", () -> rows.isShown() && rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertTrue(((TextView) row).getText().toString().startsWith("photo.jpg"));

        // Tapped, it is saved (the download is told in a notification), then it opens.
        row.performClick();
        ControllerTest.runStartedDownloadService();
        waitFor("the download", () -> rows.getChildCount() == 1 && rows.getChildAt(0) != row);
        assertEquals(1, shadowOf((NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        rows.getChildAt(0).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        InputStream in = mContext.getContentResolver().openInputStream(viewer.getData());
        assertTrue(Arrays.equals(data, in.readAllBytes()));
        in.close();
    }

    @Test
    public void anInlineImageIsDownloadedAndTakesItsPlaceInTheBody() throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom("you@example.test");
        m.setRecipients(jakarta.mail.Message.RecipientType.TO, "me@example.test");
        m.setSubject("Picture");
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<p>Look</p><img src=\"cid:pic1\">", "utf-8", "html");
        related.addBodyPart(html);
        MimeBodyPart image = new MimeBodyPart();
        image.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[64], "image/png")));
        image.setContentID("<pic1>");
        image.setDisposition(Part.INLINE);
        related.addBodyPart(image);
        m.setContent(related);
        m.saveChanges();
        mUser.deliver(m);
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Picture"));
        tapRow(a, "Picture");
        waitFor("the message", () -> shownMessage(a)[2].contains("cid:pic1"));
        assertFalse(a.findViewById(R.id.attachments).isShown());

        // Downloaded, the image goes into the page once the page has told its height.
        ControllerTest.runStartedDownloadService();
        RigidWebViewWrapper body = (RigidWebViewWrapper) a.findViewById(R.id.message_content);
        RigidWebViewWrapper$WebAppInterface page = (RigidWebViewWrapper$WebAppInterface)
                shadowOf(body.webView).getJavascriptInterface("Android");
        waitFor("the image in the page", () -> {
            shownMessage(a);
            page.setWebViewHeight("100", false);
            return shadowOf(body.webView).getLastEvaluatedJavascript() != null;
        });
        String saved = EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext,
                message("Picture").mId)[0].mContentUri;
        assertTrue(shadowOf(body.webView).getLastEvaluatedJavascript()
                .contains("if (images[i].src==\"cid:pic1\") {images[i].src=\"" + saved + "\""));
    }

    @Test
    public void theQuotedHistoryShowsOnRequestAndLinksOpen() throws Exception {
        deliver("Plans answered", "Sounds good\r\n\r\n-------- Original message --------\r\n"
                + "Shall we meet?");
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Plans answered"));
        tapRow(a, "Plans answered");
        waitFor("the message", () -> shownMessage(a)[2].contains("Sounds good"));
        assertFalse(shownMessage(a)[2].contains("Shall we meet?"));
        View more = a.findViewById(R.id.show_quoted_text);
        waitFor("the quoted text's button", () -> more.isShown());
        more.performClick();
        RigidWebViewWrapper body = (RigidWebViewWrapper) a.findViewById(R.id.message_content);
        assertTrue(String.valueOf(shadowOf(body.webView).getLastLoadedUrl()),
                shadowOf(body.webView).getLastLoadedUrl().startsWith("javascript:"));
        // A tapped link opens in the app that shows it.
        shadowOf(body.webView).getWebViewClient().shouldOverrideUrlLoading(body.webView,
                "http://example.test/agenda");
        assertEquals("http://example.test/agenda",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void anHtmlMessageWithoutABodyTagShowsItsText() throws Exception {
        mUser.deliver(GreenMailUtil.newMimeMessage("From: You <you@example.test>\r\n"
                + "To: me@example.test\r\nSubject: Noon\r\nContent-Type: text/html; charset=utf-8"
                + "\r\n\r\n<html><p>See you at noon</p></html>\r\n"));
        account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Noon"));
        tapRow(a, "Noon");
        waitFor("the message", () -> shownMessage(a)[0].equals("Noon"));
        waitFor("its text", () -> shownMessage(a)[2].contains("See you at noon"));
    }

    @Test
    public void theMessagesButtonsReplyForwardAndToggleReadAndStar() throws Exception {
        Activity a = openMessage("Hello");
        ArrayList<String> actions = new ArrayList<String>();
        for (int id : new int[] { R.id.handle_meeting_invite_1, R.id.handle_meeting_invite_2,
                R.id.handle_meeting_invite_3, R.id.message_action_reply,
                R.id.message_action_reply_all, R.id.message_action_forward }) {
            assertTrue(a.findViewById(id).isShown());
            a.findViewById(id).performClick();
            String action = shadowOf(a).getNextStartedActivity().getAction();
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        assertEquals(Arrays.asList("REPLY", "REPLY_ALL", "FORWARD", "REPLY", "REPLY_ALL",
                "FORWARD"), actions);

        a.findViewById(R.id.message_action_read_toggle).performClick();
        waitFor("unread", () -> !message("Hello").mFlagRead);
        a.findViewById(R.id.message_action_favorite_toggle).performClick();
        waitFor("starred", () -> message("Hello").mFlagFavorite);
        // The star in the header follows, and takes it off again.
        ImageView star = (ImageView) a.findViewById(R.id.favorite);
        assertEquals(R.drawable.ic_favorite_on,
                shadowOf(star.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.favorite_container).performClick();
        waitFor("not starred", () -> !message("Hello").mFlagFavorite);
    }

    /** The tasks the task app holds. */
    int tasks() {
        Cursor task = mContext.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                new String[] { "title" }, null, null, null);
        try {
            return task.getCount();
        } finally {
            task.close();
        }
    }

    @Test
    public void theMessageMenuMarksItMovesItAndDeletesIt() throws Exception {
        AppLauncher.installTaskApp();
        Activity a = openMessage("Hello", "Lunch");
        pickMenu(a, R.id.doit_later);
        assertEquals(1, tasks());
        pickMenu(a, R.id.mark_as_unread);
        waitFor("unread", () -> !message("Hello").mFlagRead);
        pickMenu(a, R.id.mark_as_read);
        waitFor("read", () -> message("Hello").mFlagRead);
        pickMenu(a, R.id.toggle_read);
        waitFor("unread again", () -> !message("Hello").mFlagRead);
        pickMenu(a, R.id.move);
        assertEquals(MoveMessageToActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Deleted, it goes to the trash and the other message shows in its place.
        pickMenu(a, R.id.delete);
        waitFor("the trash", () -> inTrash("Hello"));
        waitFor("the other message", () -> shownMessage(a)[0].equals("Lunch"));
    }

    @Test
    public void sendToChatHandsTheMessageToTheChatApp() throws Exception {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "mobisocial.omlet";
        chat.versionCode = 2;
        shadowOf(mContext.getPackageManager()).installPackage(chat);
        Activity a = openMessage("Hello");
        pickMenu(a, R.id.chat);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("mobisocial.intent.action.CHAT", intent.getAction());
        assertEquals("Hello", intent.getStringExtra("mobisocial.intent.extra.CHAT_NAME"));
        assertEquals(Arrays.asList("me@example.test", "you@example.test"), Arrays.asList(
                intent.getStringArrayExtra("mobisocial.intent.extra.RECIPIENTS")));
        assertTrue(intent.getStringExtra("mobisocial.intent.extra.FEED_IDENTIFIER")
                .startsWith("me@example.test\u0001"));
    }

    @Test
    public void withoutTheChatAppSendToChatOffersItInTheStore() throws Exception {
        Activity a = openMessage("Hello");
        pickMenu(a, R.id.chat);
        assertEquals("market://details?id=mobisocial.omlet",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The server's folder for the account's messages, opened for changes. */
    Folder serverFolder(String name) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mServer.getImap().getPort(), "me", "secret");
        Folder folder = store.getFolder(name);
        if (!folder.exists()) {
            folder.create(Folder.HOLDS_MESSAGES);
        }
        folder.open(Folder.READ_WRITE);
        return folder;
    }

    @Test
    public void refreshInTheMessageMenuBringsWhatChangedOnTheServer() throws Exception {
        Activity a = openMessage("Hello");
        // Another mail app stars the message on the server.
        Folder inbox = serverFolder("INBOX");
        inbox.getMessage(1).setFlag(Flags.Flag.FLAGGED, true);
        inbox.getStore().close();
        waitForSyncs(mContext);
        pickMenu(a, R.id.message_refresh);
        ImageView star = (ImageView) a.findViewById(R.id.favorite);
        waitFor("the star", () -> shadowOf(star.getDrawable()).getCreatedFromResId()
                == R.drawable.ic_favorite_on);
        assertTrue(message("Hello").mFlagFavorite);
    }

    /** Holds a finger on the message's header and returns the menu that opens. */
    static AlertDialog longPressHeader(Activity a) {
        View header = a.findViewById(R.id.message_header_view);
        long down = SystemClock.uptimeMillis();
        header.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        header.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 5, 5, 0));
        return dialog(a);
    }

    @Test
    public void theMessagesLongPressMenuDoesEachOfItsActions() throws Exception {
        serverFolder("Work").getStore().close();
        AppLauncher.installTaskApp();
        Activity a = openMessage("Hello", "Lunch");
        ArrayList<String> actions = new ArrayList<String>();
        for (int item : new int[] { R.string.message_action_reply,
                R.string.message_action_reply_all, R.string.message_action_forward }) {
            choose(longPressHeader(a), a.getString(item));
            String action = shadowOf(a).getNextStartedActivity().getAction();
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        assertEquals(Arrays.asList("REPLY", "REPLY_ALL", "FORWARD"), actions);

        // Read state and flag: the menu offers the change the message can take.
        AlertDialog menu = longPressHeader(a);
        assertFalse(items(menu).contains(a.getString(R.string.message_action_mark_read)));
        choose(menu, a.getString(R.string.message_action_mark_unread));
        waitFor("unread", () -> !message("Hello").mFlagRead);
        choose(longPressHeader(a), a.getString(R.string.message_action_mark_read));
        waitFor("read", () -> message("Hello").mFlagRead);
        choose(longPressHeader(a), a.getString(R.string.message_action_add_flag));
        waitFor("flagged", () -> message("Hello").mFlagFavorite);
        choose(longPressHeader(a), a.getString(R.string.message_action_remove_flag));
        waitFor("not flagged", () -> !message("Hello").mFlagFavorite);

        // Read later lands a task in the task app.
        choose(longPressHeader(a), a.getString(R.string.message_action_read_later));
        assertEquals(1, tasks());

        // Moved to a folder picked in the next dialog; the other message shows, and is deleted.
        choose(longPressHeader(a), a.getString(R.string.message_action_move));
        AlertDialog folders = dialog(a);
        folders.getListView().performItemClick(null, items(folders).indexOf("Work"), 0);
        waitFor("moved", () -> "Work".equals(Mailbox.restoreMailboxWithId(mContext,
                message("Hello").mMailboxKey).mDisplayName));
        waitFor("the other message", () -> shownMessage(a)[0].equals("Lunch"));
        choose(longPressHeader(a), a.getString(R.string.message_action_delete));
        waitFor("the trash", () -> inTrash("Lunch"));
    }
}
