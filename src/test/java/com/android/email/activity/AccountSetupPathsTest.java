/*
 * Drives the account setup flows through Robolectric activities. Each test starts its screen the
 * way its caller does and walks from one started activity to the next with the MailScreensTest
 * helpers, then checks both the screens and the saved provider rows. setUp builds a fresh app, an
 * OAuth2 sign-in server on port 8089 with two users, and a GreenMail serving SMTP, IMAP and POP3
 * on loopback ports 3025, 3143 and 3110. tearDown settles the app and then stops both servers.
 * Static helpers such as choose, basics, serversByHand and finishSetup are composed into each
 * path, while addAccount calls the authenticator service directly.
 */
package com.android.email.activity;

import static com.android.email.activity.MailScreensTest.next;
import static com.android.email.activity.MailScreensTest.start;
import static com.android.email.activity.MailScreensTest.subjects;
import static com.android.email.activity.MailScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.IBinder;
import com.android.email.service.PopImapAuthenticatorService;
import org.robolectric.RuntimeEnvironment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import com.android.email.activity.setup.AccountSetupOptions;
import com.android.email.activity.setup.AccountSetupOutgoing;
import com.android.email.activity.setup.SetupData;
import org.robolectric.shadows.ShadowActivity;
import android.text.format.DateUtils;
import com.android.email.Preferences;
import android.app.Activity;
import android.app.AlarmManager;
import com.android.email.service.MailService;
import org.robolectric.shadows.ShadowAlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.AutoCompleteTextView;
import com.android.email.activity.setup.AccountSetupChooser;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;
import java.util.ArrayList;
import java.util.Arrays;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.NotificationController;
import com.android.email.R;
import com.android.email.activity.setup.AccountOAuth2WebSetup;
import com.android.email.mail.internet.OAuth2AuthenticatorTest;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.OAuth2Credential;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import activesync.ActiveSyncServer;
import oauth2.signin.OAuth2SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * Account setup's other paths, each started where its caller starts it: the OAuth2 sign-in
 * (against the sign-in stand-in on loopback, whose token the GreenMail beside it takes through
 * XOAUTH2, on the ports the Gmail provider's setting names).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupPathsTest {
    /**
     * The address used for the Google account on the sign-in server, in GreenMail and in the
     * device's account manager.
     */
    static final String GMAIL = "me@gmail.com";

    GreenMail mMail;
    GreenMailUser mUser;
    OAuth2SignInServer mSignIn;
    Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = MailScreensTest.freshApp();
        mSignIn = new OAuth2SignInServer(8089);
        mSignIn.addUser(GMAIL, "secret");
        // A second user with the same password, so the re-sign-in test can sign in successfully as
        // a different address.
        mSignIn.addUser("other@gmail.com", "secret");
        mSignIn.start();
        mMail = new GreenMail(new ServerSetup[] { new ServerSetup(3025, "127.0.0.1", "smtp"),
                new ServerSetup(3143, "127.0.0.1", "imap"), new ServerSetup(3110, "127.0.0.1", "pop3") });
        mMail.start();
        // The GreenMail user's password is the access token the sign-in server issues for GMAIL,
        // so a mail login succeeds only with that token.
        mUser = mMail.setUser(GMAIL, GMAIL, mSignIn.getAccessToken(GMAIL));
    }

    @After
    public void tearDown() {
        // settle runs first, while both servers can still answer whatever the app is doing in the
        // background.
        MailScreensTest.settle();
        mMail.stop();
        mSignIn.stop();
    }

    static void deliver(GreenMailUser user, String subject) throws Exception {
        // A minimal message with CRLF line ends; the empty line separates the headers from the
        // body "Hi".
        user.deliver(GreenMailUtil.newMimeMessage("From: You <you@example.test>\r\nTo: "
                + user.getEmail() + "\r\nSubject: " + subject + "\r\n\r\nHi\r\n"));
    }

    /** Taps the chooser's row that shows the label. */
    static void choose(Activity chooser, String label) {
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a fresh row for each index, whose provider_text
            // label is compared.
            TextView row = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.provider_text);
            if (label.equals(row.getText().toString())) {
                // The row's position is passed as both position and id, as a tap on it would
                // report.
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no provider " + label);
    }

    /** The user signs in on the page the web view shows; the web view then loads the redirect. */
    static void signInOnPage(Activity web, String email, String password) throws Exception {
        WebView view = (WebView) web.findViewById(R.id.web);
        String page = shadowOf(view).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://127.0.0.1:8089/o/oauth2/auth?"));
        // Keeps only the redirect_uri parameter's value; for "…?a=1&redirect_uri=X&b=2" it leaves
        // "X".
        String redirect = page.replaceAll(".*redirect_uri=([^&]*).*", "$1");
        String location = OAuth2AuthenticatorTest.signIn(email, password, redirect);
        view.loadUrl(location);
        // Under Robolectric loadUrl only records the URL, so onPageFinished is called by hand to
        // hand the redirect to the activity's client.
        shadowOf(view).getWebViewClient().onPageFinished(view, location);
    }

    /** The options screen's Next saves the account; setup ends in its inbox, which is returned. */
    static Activity finishSetup(Activity options) throws Exception {
        options.findViewById(R.id.next).performClick();
        // The account is saved in the background, so the test waits until the options screen has
        // started something before following it.
        waitFor("the account saved", () -> shadowOf(options).peekNextStartedActivity() != null);
        Activity done = next(options);
        waitFor("the app's start", () -> shadowOf(done).peekNextStartedActivity() != null);
        // Two more hops lead from the app's start to the inbox screen, which is returned.
        return next(next(done));
    }

    /** The basics screen: the address and password, then Next. */
    static void basics(Activity basics, String email, String password) {
        ((EditText) basics.findViewById(R.id.account_email)).setText(email);
        ((EditText) basics.findViewById(R.id.account_password)).setText(password);
        // The Next click begins the checks whose result later starts the incoming screen.
        basics.findViewById(R.id.next).performClick();
    }

    /** The server screens by hand, incoming then outgoing, each checked against GreenMail. */
    static Activity serversByHand(Activity basics, int incomingPort, String login) throws Exception {
        waitFor("the incoming screen", () -> shadowOf(basics).peekNextStartedActivity() != null);
        // The incoming screen's Intent is kept because it is needed to return that screen's result
        // to the basics screen.
        Intent incomingIntent = shadowOf(basics).peekNextStartedActivity();
        Activity incoming = next(basics);
        MailScreensTest.submit(incoming, "127.0.0.1", incomingPort, login, "secret");
        // The incoming screen was started for a result; handing that result back to the basics
        // screen is what makes it start the outgoing screen.
        shadowOf(basics).receiveResult(incomingIntent, shadowOf(incoming).getResultCode(),
                shadowOf(incoming).getResultIntent());
        Activity outgoing = next(basics);
        MailScreensTest.submit(outgoing, "127.0.0.1", 3025, login, "secret");
        // Returns the screen the outgoing screen starts once its check passes; callers treat it as
        // the options screen.
        return next(outgoing);
    }

    @Test
    public void popAccountByHandReadsItsInbox() throws Exception {
        GreenMailUser pop = mMail.setUser("me@pop.test", "pop", "secret");
        deliver(pop, "Welcome");
        Activity chooser = start();
        choose(chooser, "POP3");
        Activity basics = next(chooser);
        basics(basics, "me@pop.test", "secret");
        // POP3 is on port 3110, and "pop" is the login the GreenMail user above was given.
        Activity inbox = finishSetup(serversByHand(basics, 3110, "pop"));
        waitFor("the inbox", () -> subjects(inbox).contains("Welcome"));
        // The account set up here is the only one, so it is the default account.
        Account account = Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
        assertEquals("pop3", account.getRecvAuth(mContext).mProtocol);
        assertEquals("me@pop.test", account.mEmailAddress);
    }

    /**
     * A new account is checked for mail without a restart: setup arms the mail check, and when the
     * system fires it the mail that came meanwhile is fetched and notified.
     */
    @Test
    public void aNewAccountIsCheckedForNewMailAtOnce() throws Exception {
        GreenMailUser imap = mMail.setUser("me@imap.test", "imap", "secret");
        Activity chooser = start();
        choose(chooser, "Other (IMAP)");
        Activity basics = next(chooser);
        basics(basics, "me@imap.test", "secret");
        // Next is clicked on the options screen directly, without following setup to the inbox.
        serversByHand(basics, 3143, "imap").findViewById(R.id.next).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        waitFor("the mail check", () -> alarms.peekNextScheduledAlarm() != null);
        // The alarm's PendingIntent keeps the Intent it would start, which targets MailService.
        Intent check = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MailService.class.getName(), check.getComponent().getClassName());

        // The mail arrives after setup and before the check runs, so only the fired check can
        // fetch it.
        deliver(imap, "Hello");
        // The service is built with the alarm's own Intent and given one start command, as the
        // alarm going off would do.
        Robolectric.buildService(MailService.class, check).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The expected new-mail id is a fixed base plus the account's row id; account 1 gives
        // 0x10000001.
        int id = 0x10000000 + (int) Account.getDefaultAccountId(mContext);
        waitFor("the notification", () -> shadowOf(nm).getNotification(id) != null);
        assertEquals("Hello", shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The labels of the chooser's rows. */
    static ArrayList<String> labels(Activity chooser) {
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.provider_text)).getText().toString());
        }
        return out;
    }

    @Test
    public void theChooserSendsEachProviderToItsSetup() throws Exception {
        Activity chooser = start();
        assertEquals(Arrays.asList("Other (IMAP)", "POP3", "Exchange", "Example Mail", "Gmail"),
                labels(chooser));
        String[] screens = { "AccountSetupBasics", "AccountSetupBasics", "AccountSetupBasics",
                "AccountSetupBasics", "AccountOAuth2WebSetup" };
        // -1 is getIntExtra's default here, so the expectation for the OAuth2 screen is that its
        // Intent carries no FLOW_MODE extra.
        int[] modes = { 0, 2, 1, 0, -1 };
        for (int i = 0; i < screens.length; i++) {
            choose(chooser, labels(chooser).get(i));
            // getNextStartedActivity consumes the recorded start, so the next pass sees only its
            // own.
            Intent intent = shadowOf(chooser).getNextStartedActivity();
            assertEquals(screens[i], intent.getComponent().getShortClassName()
                    .replace(".activity.setup.", ""));
            assertEquals(modes[i], intent.getIntExtra("FLOW_MODE", -1));
        }

        // The provider's suffix completes the address typed on its basics screen.
        choose(chooser, "Example Mail");
        Activity basics = next(chooser);
        AutoCompleteTextView email = (AutoCompleteTextView) basics.findViewById(R.id.account_email);
        email.setText("me");
        // Typing only the local part offers the full address with the provider's domain as the
        // first suggestion.
        assertEquals("me@example.test", email.getAdapter().getItem(0));
    }

    /** A restricted build: its SKU property names one of the restricted SKUs. */
    @Implements(value = SystemProperties.class, isInAndroidSdk = false)
    public static class ShadowRestrictedBuild extends ShadowSystemProperties {
        @Implementation
        protected static String native_get(String key, String def) {
            // Any property whose key ends in ".sku" reads as the first known SKU; every other key
            // falls through to Robolectric's normal answer.
            return key.endsWith(".sku") ? Utility.KNOWN_SKUS[0]
                    : ShadowSystemProperties.native_get(key, def);
        }
    }

    @Test
    @Config(shadows = ShadowRestrictedBuild.class)
    public void aRestrictedBuildWarnsBeforeGmail() throws Exception {
        Activity chooser = start();
        // Cancel is pressed on the first pass and OK on the second, choosing Gmail again each
        // time.
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
            choose(chooser, "Gmail");
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog warning = (AlertDialog) ((DialogFragment) chooser.getFragmentManager()
                    .findFragmentByTag("gmail_alert_dialog_tag")).getDialog();
            assertTrue(warning.isShowing());
            // While the warning shows, no screen has been started.
            assertEquals(null, shadowOf(chooser).peekNextStartedActivity());
            warning.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cancel stayed on the chooser; OK went on to the sign-in.
        Activity web = next(chooser);
        assertEquals(AccountOAuth2WebSetup.class, web.getClass());
        // Only one screen was started across both passes, so the Cancel pass started none.
        assertEquals(null, shadowOf(chooser).peekNextStartedActivity());
    }

    @Test
    public void anAddressThatHasAnAccountIsRefusedAsDuplicate() throws Exception {
        // An account with the same address is saved first; its display name "Work" should appear
        // in the notice.
        account("Work", "me@example.test", "me:secret@").save(mContext);

        Activity chooser = Robolectric.buildActivity(AccountSetupChooser.class,
                AccountSetupChooser.newAccountIntent(mContext)).setup().get();
        choose(chooser, "Example Mail");
        Activity basics = next(chooser);
        basics(basics, "me@example.test", "secret");
        waitFor("the duplicate notice", () -> basics.getFragmentManager()
                .findFragmentByTag("DuplicateAccountDialogFragment") != null);
        AlertDialog notice = (AlertDialog) ((DialogFragment) basics.getFragmentManager()
                .findFragmentByTag("DuplicateAccountDialogFragment")).getDialog();
        assertEquals(mContext.getString(R.string.dialog_duplicate_account_message, "Work"),
                shadowOf(notice).getMessage().toString());
        assertEquals(null, shadowOf(basics).peekNextStartedActivity());
        // The refused setup left the provider with only the one account saved above.
        assertEquals(1, EmailContent.count(mContext, Account.CONTENT_URI));
    }

    /** What the system's account manager hears back from the authenticator. */
    static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Holds the last bundle sent to onResult; error stays 0 unless onError is called.
         */
        Bundle result;
        int error;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            error = errorCode;
        }
    }

    /** Asks the app's authenticator for an account, as the system's account settings do. */
    Response addAccount(Bundle options) throws Exception {
        // The authenticator is called within the app's own process here, so the app is first
        // granted the account manager permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IBinder binder = Robolectric.buildService(PopImapAuthenticatorService.class, bind).create()
                .get().onBind(bind);
        Response response = new Response();
        // The request is for the app's own account type, the same type checked in the account
        // manager below.
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, "com.teltario.email",
                null, null, options);
        return response;
    }

    @Test
    public void theSystemsAccountSettingsAddAnAccount() throws Exception {
        // With a user name and password the account is added at once, and syncs.
        Bundle options = new Bundle();
        options.putString("username", "me@example.test");
        options.putString("password", "secret");
        Response response = addAccount(options);
        android.accounts.Account added = new android.accounts.Account("me@example.test",
                "com.teltario.email");
        assertEquals("me@example.test", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(Arrays.asList(added), Arrays.asList(
                AccountManager.get(mContext).getAccountsByType("com.teltario.email")));
        // The added account is also marked syncable, with 1, for the email provider's authority.
        assertEquals(1, ContentResolver.getIsSyncable(added, EmailContent.AUTHORITY));
        // The account is removed so that the next part starts with none of this type.
        AccountManager.get(mContext).removeAccountExplicitly(added);

        // Without them the answer is the chooser; leaving it cancels the request.
        response = addAccount(new Bundle());
        // Without credentials the result is an Intent that opens the chooser instead of an
        // account.
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        Activity chooser = Robolectric.buildActivity(AccountSetupChooser.class, intent).setup().get();
        // Back finishes it on a device (Robolectric's onBackPressed goes round the activity's finish)
        chooser.finish();
        // Finishing the chooser unanswered reports the cancel error to the caller.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.error);

        // A setup to the end answers with the account, which the system's accounts then list.
        response = addAccount(new Bundle());
        intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        chooser = Robolectric.buildActivity(AccountSetupChooser.class, intent).setup().get();
        GreenMailUser user = mMail.setUser("me@example.test", "me", "secret");
        deliver(user, "Welcome");
        choose(chooser, "Example Mail");
        Activity basics = next(chooser);
        basics(basics, "me@example.test", "secret");
        Activity last = serversByHand(basics, 3143, "me");
        last.findViewById(R.id.next).performClick();
        // An effectively final copy, so the lambda below can read it.
        Response answered = response;
        waitFor("the answer", () -> answered.result.containsKey(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("me@example.test", answered.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(0, answered.error);
        // The screen started after the last server screen carries FLOW_MODE 5 in this flow.
        assertEquals(5, shadowOf(last).getNextStartedActivity().getIntExtra("FLOW_MODE", -1));
        // Exactly the one account is listed, with the same name and type as in the first part.
        assertEquals(Arrays.asList(added), Arrays.asList(
                AccountManager.get(mContext).getAccountsByType("com.teltario.email")));
    }

    @Test
    public void theOutgoingScreenTakesTheAddressFromTheSmtpLogin() throws Exception {
        // The SMTP login here is the full address, unlike the old address on the account.
        mMail.setUser("me@example.test", "me@example.test", "secret");
        // SetupData holds setup state statically, so it is initialized before the outgoing screen
        // works with it and is read back below.
        SetupData.init(0);
        Account account = account("Me", "me@old.test", "");
        // A plain activity serves as the caller, so the outgoing screen it starts can be followed.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AccountSetupOutgoing.start(from, 0, account);
        Activity outgoing = next(from);
        MailScreensTest.submit(outgoing, "127.0.0.1", 3025, "me@example.test", "secret");
        assertEquals(AccountSetupOptions.class.getName(),
                shadowOf(outgoing).getNextStartedActivity().getComponent().getClassName());
        assertEquals("me@example.test", SetupData.getAccount().getEmailAddress());
    }

    /** The text of each row of a list. */
    static ArrayList<String> rows(ListView list, int textId) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId))
                    .getText().toString());
        }
        return out;
    }

    /** The screen started last (for a result or not); the record of earlier ones is dropped. */
    static ShadowActivity.IntentForResult lastStarted(Activity a) {
        ShadowActivity.IntentForResult last = shadowOf(a).getNextStartedActivityForResult();
        // Draining every remaining record leaves later peeks seeing only screens started after
        // this call.
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // Robolectric keeps them newest first
        }
        return last;
    }

    @Test
    public void playServicesSignInADeviceAccountAfterRetryingARecoverableError() throws Exception {
        // The device has Play services and two Google accounts, one set up in the app before.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // An enabled package under Play services' name makes the Gmail choice lead to the device
        // account picker.
        shadowOf(mContext.getPackageManager()).installPackage(gms);
        AccountManager accounts = AccountManager.get(mContext);
        android.accounts.Account me = new android.accounts.Account(GMAIL, "com.google");
        // The device account starts with the password "wrong"; setting it to "secret" below is
        // what lets the final attempt through.
        accounts.addAccountExplicitly(me, "wrong", null);
        accounts.addAccountExplicitly(new android.accounts.Account("old@gmail.com", "com.google"), "", null);
        accounts.addAccountExplicitly(new android.accounts.Account("old@gmail.com", "com.teltario.email"), "", null);

        Activity chooser = start();
        choose(chooser, "Gmail");
        Activity picker = next(chooser);
        // Drops whatever the picker started when it opened, so the checks below see only the
        // starts that follow a tap.
        lastStarted(picker);
        ListView list = (ListView) picker.findViewById(R.id.account_list_view);
        String other = mContext.getString(R.string.FULL_EMAIL_SETTINGS_UI_MGT_SELECT_GOOGLE_OTHER_ACCOUNT);
        assertEquals(Arrays.asList(GMAIL, other), rows(list, R.id.auth_webpage_title));
        // Position 1 is the "other account" row, which opens the web sign-in.
        list.performItemClick(null, 1, 1);
        assertEquals(AccountOAuth2WebSetup.class.getName(),
                lastStarted(picker).intent.getComponent().getClassName());

        // A refused sign-in sends the user to sign in again on the device, three times at most.
        list.performItemClick(null, 0, 0);
        // Three recovery screens arrive with request code 1 and a fourth with request code 2;
        // after that the unknown-error toast shows.
        for (int requestCode : new int[] { 1, 1, 1, 2 }) {
            waitFor("the recovery", () -> shadowOf(picker).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult recovery = lastStarted(picker);
            assertEquals(requestCode, recovery.requestCode);
            // Each recovery is answered as a successful device sign-in that names the account.
            shadowOf(picker).receiveResult(recovery.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GMAIL));
        }
        waitFor("the failure", () -> mContext.getString(R.string.Email_connect_error_unknown)
                .equals(ShadowToast.getTextOfLatestToast()));

        // Signed in: the server code is exchanged for tokens, and setup goes on to the options.
        accounts.setPassword(me, "secret");
        list.performItemClick(null, 0, 0);
        waitFor("the options screen", () -> shadowOf(picker).peekNextStartedActivityForResult() != null);
        assertEquals(AccountSetupOptions.class.getName(),
                lastStarted(picker).intent.getComponent().getClassName());
        Account account = SetupData.getAccount();
        assertEquals(GMAIL, account.mEmailAddress);
        // The token issued by the sign-in server is stored in the incoming settings' credential.
        assertEquals(mSignIn.getAccessToken(GMAIL),
                account.getRecvAuth(mContext).getCredential(mContext).mAccessToken);
    }

    @Test
    public void theStartRemindsOfADeviceGmailAccountOnceAWeek() throws Exception {
        // No reminder yet (an earlier test's start may have counted its week in the Preferences)
        Preferences.getInstance(mContext).setLastNotifyTimeAccountChanged(0L);
        AccountManager.get(mContext).addAccountExplicitly(
                new android.accounts.Account(GMAIL, "com.google"), "secret", null);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        start();
        assertEquals(1, shadowOf(nm).size());
        // The reminder's content Intent opens the OAuth2 web setup for the "google" provider.
        Intent setup = shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent();
        assertEquals(AccountOAuth2WebSetup.class.getName(), setup.getComponent().getClassName());
        assertEquals("google", setup.getStringExtra("OAuth2_ProviderId"));

        // Not again within the week, and again after it.
        nm.cancelAll();
        start();
        assertEquals(0, shadowOf(nm).size());
        Preferences prefs = Preferences.getInstance(mContext);
        // Moving the stored time back by one week makes the next start remind again.
        prefs.setLastNotifyTimeAccountChanged(prefs.getLastNotifyTimeAccountChanged()
                - DateUtils.WEEK_IN_MILLIS);
        start();
        assertEquals(1, shadowOf(nm).size());
    }

    /** The text each row of the message list begins with. */
    static ArrayList<String> snippets(Activity a) {
        ArrayList<String> out = new ArrayList<String>();
        ExpandableListView list = MailScreensTest.find(a.getWindow().getDecorView(),
                ExpandableListView.class);
        // A missing list or adapter yields an empty result, so waitFor keeps polling until the
        // inbox has loaded.
        ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            Cursor c = (Cursor) adapter.getGroup(i);
            // Each group row is a cursor, and its "snippet" column is the text that row shows.
            out.add(c.getString(c.getColumnIndex("snippet")));
        }
        return out;
    }

    @Test
    public void exchangeAccountFromTheChooserToItsInbox() throws Exception {
        ActiveSyncServer eas = new ActiveSyncServer("me", "secret", "me@127.0.0.1");
        // The welcome mail is placed in the server folder returned by folderOfType for the number
        // given.
        eas.addMail(eas.folderOfType(2), "You <you@example.test>", "Welcome", "Glad you are here");
        eas.start();
        try {
            Activity chooser = start();
            choose(chooser, "Exchange");
            Activity basics = next(chooser);
            basics(basics, "me@127.0.0.1", "secret");
            waitFor("the Exchange screen", () -> shadowOf(basics).peekNextStartedActivity() != null);
            Activity exchange = next(basics);

            // Autodiscovery tries the address's domain at once; no Exchange server answers there.
            waitFor("autodiscovery", () -> exchange.getFragmentManager()
                    .findFragmentByTag(MailScreensTest.CHECK_ERROR) != null);
            ((AlertDialog) ((DialogFragment) exchange.getFragmentManager()
                    .findFragmentByTag(MailScreensTest.CHECK_ERROR)).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the failed autodiscovery is dismissed, the server is entered by hand on the
            // server's own port.
            MailScreensTest.submit(exchange, "127.0.0.1", eas.getPort(), "me", "secret");
            // The Exchange sync leaves the conversation's topic empty: its row shows the text.
            Activity inbox = finishSetup(next(exchange));
            waitFor("the inbox", () -> snippets(inbox).contains("Glad you are here"));
            Account account = Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
            assertEquals("eas", account.getRecvAuth(mContext).mProtocol);
            // The synced Exchange account ends with a sync interval of -2.
            assertEquals(-2, account.getSyncInterval());
        } finally {
            eas.stop();
        }
    }

    @Test
    public void oauth2WebSignInSetsUpTheAccountAndReadsItsMailWithTheToken() throws Exception {
        // The mail is in place before setup, so the inbox can show it as soon as setup ends.
        deliver(mUser, "Welcome");
        Activity chooser = start();
        choose(chooser, "Gmail");
        Activity web = next(chooser);
        assertEquals(AccountOAuth2WebSetup.class, web.getClass());

        // A refused sign-in comes back as an error redirect: the page is loaded again.
        WebView view = (WebView) web.findViewById(R.id.web);
        String page = shadowOf(view).getLastLoadedUrl();
        signInOnPage(web, GMAIL, "wrong");
        // The same sign-in page is loaded again, and the toast carries the auth-failure message
        // with an empty argument.
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals(mContext.getString(R.string.account_setup_failed_dlg_auth_message, ""),
                ShadowToast.getTextOfLatestToast());

        signInOnPage(web, GMAIL, "secret");
        waitFor("the options screen", () -> shadowOf(web).peekNextStartedActivity() != null);
        Activity inbox = finishSetup(next(web));
        waitFor("the inbox", () -> subjects(inbox).contains("Welcome"));

        Account account = Account.restoreAccountWithId(mContext, Account.getDefaultAccountId(mContext));
        assertEquals(GMAIL, account.mEmailAddress);
        HostAuth recv = account.getRecvAuth(mContext);
        // The incoming settings keep no password; the token comes from the credential instead.
        assertEquals("", recv.mPassword);
        OAuth2Credential credential = recv.getCredential(mContext);
        assertEquals(mSignIn.getAccessToken(GMAIL), credential.mAccessToken);
        // The outgoing settings point at the same credential row as the incoming ones.
        assertEquals(credential.mId, account.getSendAuth(mContext).mCredentialKey);
    }

    /** An account on GreenMail's ports; login is "user:password@" or "". */
    static Account account(String name, String email, String login) throws Exception {
        Account account = new Account();
        account.mDisplayName = name;
        account.mEmailAddress = email;
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv, "imap://" + login + "127.0.0.1:3143");
        account.mHostAuthSend = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthSend, "smtp://" + login + "127.0.0.1:3025");
        // The account is returned unsaved, and callers save it if they need a row.
        return account;
    }

    /** An OAuth2 account saved before, whose token the server no longer takes. */
    Account oauthAccount() throws Exception {
        Account account = account(GMAIL, GMAIL, "");
        for (HostAuth h : new HostAuth[] { account.mHostAuthRecv, account.mHostAuthSend }) {
            h.setLogin(GMAIL, "");
            // Both the incoming and the outgoing settings get their own credential, with the
            // provider id and tokens set below.
            OAuth2Credential credential = h.getOrCreateCredential(mContext);
            credential.mProviderId = "google";
            credential.mAccessToken = "expired";
            credential.mRefreshToken = "revoked";
        }
        // Saving writes the account together with its settings and credentials, so
        // notifyLoginFailed can find it by mId.
        account.save(mContext);
        return account;
    }

    @Test
    public void reSignInFromTheLoginFailedNotificationRefreshesTheTokens() throws Exception {
        Account account = oauthAccount();
        NotificationController.getInstance(mContext).notifyLoginFailed(account.mId);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The login-failed notification's content Intent opens the web sign-in for this account.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        Activity web = Robolectric.buildActivity(AccountOAuth2WebSetup.class, intent).setup().get();
        String page = shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
        // The page is opened with the account's address as the login hint.
        assertTrue(page, page.contains("login_hint=" + GMAIL));

        // Another address is refused with its message, and the page comes again.
        signInOnPage(web, "other@gmail.com", "secret");
        waitFor("the refusal", () -> mContext.getString(R.string.account_setup_failed_dlg_reAuth_diff_msg)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The refused sign-in starts no screen, so the user stays on the sign-in page.
        assertTrue(shadowOf(web).peekNextStartedActivity() == null);

        signInOnPage(web, GMAIL, "secret");
        waitFor("the account's inbox", () -> shadowOf(web).peekNextStartedActivity() != null);
        Intent inbox = shadowOf(web).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), inbox.getComponent().getClassName());
        assertTrue(web.isFinishing());
        // Signing in again removes the login-failed notification.
        assertEquals(0, shadowOf(nm).size());
        OAuth2Credential credential = Account.restoreAccountWithId(mContext, account.mId)
                .getRecvAuth(mContext).getCredential(mContext);
        assertEquals(mSignIn.getAccessToken(GMAIL), credential.mAccessToken);
        // The refresh token is replaced by a new one from the server, not cleared.
        assertNotEquals("revoked", credential.mRefreshToken);
        assertNotNull(credential.mRefreshToken);
    }
}
