/*
 * Drives the incoming-server setup screen under Robolectric against a GreenMail IMAP server on
 * loopback, with EmailProvider registered so the account can be stored. Each test seeds SetupData
 * with an address, builds the activity, types server, port, username and password, and presses
 * Next. awaitCheck then pumps the main looper until the settings check either shows its error
 * dialog or finishes the activity. awayUntilTheCheckEnds stops the activity while the check runs
 * and brings it back once the check's AsyncTask has finished, so results that arrive while the
 * screen is stopped are covered too.
 */
package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.android.email.R;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The incoming server screen of account setup checks what the user typed against an IMAP server
 * (GreenMail on loopback): a wrong password is refused with its message, the right one passes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupIncomingTest {
    /**
     * One server per test: setUp creates and starts it, tearDown stops it.
     */
    GreenMail mServer;

    @Before
    public void setUp() {
        // Port 0 lets the system pick a free port, so the tests read it back through
        // getImap().getPort() instead of assuming a number.
        mServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "imap") });
        mServer.start();
        // The tests type exactly this login and password for the check to pass; any other
        // password, such as "wrong", is refused.
        mServer.setUser("me@example.test", "me", "secret");
        // The setup screens read and write accounts through EmailProvider under this authority, so
        // it must be registered before any activity is built.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs the main looper until the check has ended (an error dialog or the screen closing). */
    static DialogFragment awaitCheck(Activity activity) throws InterruptedException {
        // At most 300 rounds of a 100 ms sleep, about 30 seconds. The check runs off the main
        // thread, so each round idles the looper to deliver anything posted, then sleeps to let
        // the background work go on.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment error = (DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag(AccountCheckSettingsFragment.ERROR_TAG);
            // A refusal adds the error fragment and a pass finishes the activity; returning null
            // therefore means the screen closed without an error.
            if (error != null || activity.isFinishing()) {
                return error;
            }
            Thread.sleep(100);
        }
        // Neither outcome appeared within the roughly 30 seconds.
        throw new AssertionError("the settings check did not end");
    }

    /**
     * Sets the text directly, as typing would end up; the assertions on Next's enabled state
     * depend on the screen reacting to these changes.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRightOnePasses() throws Exception {
        // Resets the shared setup state so each test starts from a fresh account, which the screen
        // reads from SetupData.
        SetupData.init(0);
        Account account = SetupData.getAccount();
        account.setEmailAddress("me@example.test");
        // setup() runs the activity through create, start and resume, so its views exist for the
        // lookups below.
        Activity activity = Robolectric.buildActivity(AccountSetupIncoming.class).setup().get();
        // With server, port and username still empty, Next starts disabled.
        assertFalse(activity.findViewById(R.id.next).isEnabled());

        type(activity, R.id.account_server, "127.0.0.1");
        type(activity, R.id.account_port, Integer.toString(mServer.getImap().getPort()));
        type(activity, R.id.account_username, "me");
        type(activity, R.id.account_password, "wrong");
        assertTrue(activity.findViewById(R.id.next).isEnabled());
        // Starts the settings check with the password the server refuses.
        activity.findViewById(R.id.next).performClick();

        DialogFragment error = awaitCheck(activity);
        assertNotNull("a wrong password must be refused", error);
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals("Username or password incorrect.", shadowOf(dialog).getMessage().toString());
        // Dismissing the error with its positive button must keep the user on the screen, which
        // the next assertion checks after the looper delivers the click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        type(activity, R.id.account_password, "secret");
        activity.findViewById(R.id.next).performClick();
        // null from awaitCheck means the activity finished with no error dialog, that is, the
        // check passed.
        assertEquals(null, awaitCheck(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The account is the same object SetupData handed out, so the screen's result lands in it:
        // protocol, login and the port GreenMail chose.
        assertEquals("imap", account.mHostAuthRecv.mProtocol);
        assertEquals("me", account.mHostAuthRecv.mLogin);
        assertEquals(mServer.getImap().getPort(), account.mHostAuthRecv.mPort);
    }

    /**
     * The user leaves the screen while the check runs: the refusal is shown once the user is back,
     * and so is the pass that closes the screen.
     */
    @Test
    public void aCheckEndingWhileTheUserIsAwayIsShownOnReturn() throws Exception {
        SetupData.init(0);
        SetupData.getAccount().setEmailAddress("me@example.test");
        ActivityController<AccountSetupIncoming> controller =
                Robolectric.buildActivity(AccountSetupIncoming.class).setup();
        Activity activity = controller.get();
        type(activity, R.id.account_server, "127.0.0.1");
        type(activity, R.id.account_port, Integer.toString(mServer.getImap().getPort()));
        type(activity, R.id.account_username, "me");
        type(activity, R.id.account_password, "wrong");
        activity.findViewById(R.id.next).performClick();
        // The user leaves right after pressing Next, while the check is still running.
        awayUntilTheCheckEnds(controller);

        DialogFragment error = awaitCheck(activity);
        assertNotNull("the refusal is shown on return", error);
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals("Username or password incorrect.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        type(activity, R.id.account_password, "secret");
        activity.findViewById(R.id.next).performClick();
        awayUntilTheCheckEnds(controller);
        assertEquals(null, awaitCheck(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * The user leaves the screen (its state saved) until the check just started has ended, then
     * comes back.
     */
    static void awayUntilTheCheckEnds(ActivityController<?> controller)
            throws InterruptedException {
        // Pause, save state, then stop, in the order the framework uses when a user leaves a
        // screen.
        controller.pause().saveInstanceState(new Bundle()).stop();
        AccountCheckSettingsFragment check = (AccountCheckSettingsFragment) controller.get()
                .getFragmentManager().findFragmentByTag("AccountCheckSettingsFragment");
        // Same 30-second bound as awaitCheck, but it waits on the task's status instead of on the
        // UI, since the result is not expected to show while the activity is stopped.
        for (int i = 0; i < 300 && check.mTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(AsyncTask.Status.FINISHED, check.mTask.getStatus());
        // Restart and resume bring the activity back to the foreground, where the pending result
        // should now appear.
        controller.restart().resume();
    }

    /** A port with more digits than a port has leaves Next off instead of closing the screen. */
    @Test
    public void aPortTooLongForANumberLeavesNextOff() {
        SetupData.init(0);
        SetupData.getAccount().setEmailAddress("me@example.test");
        Activity activity = Robolectric.buildActivity(AccountSetupIncoming.class).setup().get();
        type(activity, R.id.account_server, "127.0.0.1");
        // Eleven digits exceed both the highest port, 65535, and Integer.MAX_VALUE, 2147483647, so
        // the value cannot even be read as an int.
        type(activity, R.id.account_port, "31433143143");
        type(activity, R.id.account_username, "me");
        assertFalse(activity.findViewById(R.id.next).isEnabled());
    }
}
