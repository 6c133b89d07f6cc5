/*
 * Runs the watch activity and the phone's companion service together and checks each watch action
 * against the phone's provider or the screens the phone starts. setUp seeds an account and its
 * inbox in EmailProvider and sets the watch's inbox mode. mail adds messages, and startWatch
 * launches the activity. settle then pumps the main looper in rounds, handing mServices to
 * AppLauncher.startServices each round, so work one side triggers reaches the other. Tests add
 * their mail before startWatch so the first list holds it. tearDown destroys the activity before
 * the services.
 */
package com.android.email.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.android.email.AppLauncher;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.EmailActivity;
import com.android.email.activity.MessageCompose;
import com.android.email.activity.SettingsScreensTest;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.GeneralPreferences;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.teltario.contract.TaskContract$TaskInfo;
import com.teltario.email.AutomaticConfirmationActivity;
import com.teltario.email.WearActivity;

import android.support.wearable.view.GridViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The watch app, started as the watch's launcher starts it, and the phone's companion service,
 * started by the wearable data layer when the watch first calls it (the host runs what the layer
 * starts), carrying the phone's inbox and the watch's actions between them.
 */
@RunWith(RobolectricTestRunner.class)
public class WearEmailControllerServiceTest {
    Context mContext;
    /**
     * Ids assigned when setUp saves the account and the inbox; mail keys new messages on them, and
     * the delete test compares against mInboxId.
     */
    long mAccountId;
    long mInboxId;
    /**
     * Kept so the recreate test and tearDown can drive the activity's lifecycle; it stays null in
     * a test that never starts the watch.
     */
    ActivityController<WearActivity> mWatchController;
    WearActivity mWatch;
    /**
     * Controllers for the phone-side services, given to AppLauncher.startServices on every settle
     * round and destroyed in tearDown; the VIP test empties it to stand for a new process.
     */
    final List<ServiceController<? extends Service>> mServices = new ArrayList<>();

    @Before
    public void setUp() {
        // Registers EmailProvider for the email authority, so the save calls and message queries
        // below reach a working provider.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        // save assigns mId, which the next line reads; the mailbox and the messages need it as
        // their account key.
        account.save(mContext);
        mAccountId = account.mId;
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        mInboxId = inbox.mId;
        // All inbox mail, not only the VIPs'
        Preferences.getInstance(mContext).setWearableInboxMsgMode(1);
    }

    void mail(String... subjects) {
        for (int i = 0; i < subjects.length; i++) {
            EmailContent$Message message = new EmailContent$Message();
            message.mAccountKey = mAccountId;
            message.mMailboxKey = mInboxId;
            message.mFrom = Address.pack(new Address[] {new Address("you@example.test", "You")});
            message.mDisplayName = "You";
            message.mSubject = subjects[i];
            // Timestamps grow with the argument index, so the last subject passed is the newest:
            // mail("Older", "Newer") stamps them 1000000 and 2000000, and the newest-first list
            // puts "Newer" on top.
            message.mTimeStamp = 1000000L * (i + 1);
            message.mFlagLoaded = EmailContent$Message.FLAG_LOADED_COMPLETE;
            message.save(mContext);
        }
    }

    /** The watch's launcher starts the watch app; the phone's side comes up as the layer asks. */
    void startWatch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // launch would.
        mWatchController = Robolectric.buildActivity(WearActivity.class).setup();
        mWatch = mWatchController.get();
        settle();
    }

    /** Runs the main looper, and the services that were started meanwhile, as the host would. */
    void settle() {
        // Thirty rounds of 100 ms of looper time each, three simulated seconds in all; each round
        // also starts any service requested meanwhile, so a request and its answer can cross over
        // several rounds.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                AppLauncher.startServices(mServices);
            } catch (Exception e) {
                // Rethrown unchecked, so settle can be called from tests and helpers that declare
                // no exceptions.
                throw new AssertionError(e);
            }
        }
    }

    /** The data layer outlives a test: both ends leave it. */
    @After
    public void tearDown() {
        // The activity is destroyed and the looper idled before the services go, so the watch's
        // side leaves first.
        if (mWatchController != null) {
            mWatchController.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the phone's side has done its (background) work. */
    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // At most 50 rounds, each a settle plus a real 100 ms sleep, so threads running off the
        // looper get wall-clock time too; the condition is checked before each round.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(100);
        }
        // Checked once more after the loop, so a condition still false after the last round fails
        // with the given description.
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    int watchRows() {
        // Rows of the pager's adapter; the tests expect one row per listed message.
        return ((GridViewPager) mWatch.findViewById(R.id.message_list_pager)).getAdapter().getRowCount();
    }

    void showPage(int row, int column) {
        mWatch.setCurrentItem(row, column, false);
        settle();
    }

    EmailContent$Message message(String subject) {
        // Looks the message up by subject, so each test gives its mail distinct subjects; it
        // returns null when no row matches, which the delete test counts as deleted.
        Cursor c = mContext.getContentResolver().query(EmailContent$Message.CONTENT_URI,
                EmailContent$Message.CONTENT_PROJECTION, "subject=?", new String[] {subject}, null);
        try {
            return c.moveToFirst() ? EmailContent.getContent(c, EmailContent$Message.class) : null;
        } finally {
            // Closed in finally, so a failing getContent does not leave the cursor open.
            c.close();
        }
    }

    /** The last screen of the given class that the phone's side started. */
    static Intent startedOnPhone(Class<? extends Activity> screen) {
        Intent found = null;
        Intent next;
        // Drains every started activity from the application's shadow, keeping the last match;
        // intents without a component are skipped, and the queue is empty afterwards.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        assertNotNull(screen.getName() + " started", found);
        return found;
    }

    /** The watch's action page in the newest message's row. */
    void tapAction(int column) {
        // Row 0 is the newest message and the column picks the page; the tests use 2 to reply, 3
        // for read later, 4 to delete and 6 to open on the phone.
        showPage(0, column);
        mWatch.findViewById(R.id.action).performClick();
        settle();
    }

    @Test
    public void watchListShowsPhoneInboxNewestFirst() {
        mail("Older", "Newer");
        startWatch();
        assertEquals(2, watchRows());
        // findViewById returns the first subject view in the hierarchy, which must belong to the
        // newest message's card.
        assertEquals("Newer", ((TextView) mWatch.findViewById(R.id.message_list_item_subject)).getText().toString());
    }

    @Test
    public void anEmptyInboxIsToldOnTheWatch() {
        startWatch();
        assertEquals(mWatch.getString(R.string.empty_mail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEndOfTheListBringsTheNextPage() {
        String[] subjects = new String[12];
        for (int i = 0; i < subjects.length; i++) {
            subjects[i] = "Mail " + i;
        }
        mail(subjects);
        startWatch();
        // Twelve messages but ten rows: the first load brings ten, and showing the last row, index
        // 9, brings the remaining two.
        assertEquals(10, watchRows());
        showPage(9, 0);
        assertEquals(12, watchRows());
    }

    @Test
    public void goingIntoAMessageMarksItReadOnThePhone() throws Exception {
        mail("Hello");
        startWatch();
        // Showing column 1 and then column 2 walks into the message and on from it; the read flag
        // is set on the phone's side away from the test, so waitFor polls the provider.
        showPage(0, 1);
        showPage(0, 2);
        waitFor("the message read", () -> message("Hello").mFlagRead);
    }

    @Test
    public void theWatchsReplyGoesToThePhonesCompose() {
        mail("Hello");
        startWatch();
        tapAction(2);
        // The reply page starts a list screen for a result; the test answers it as if the user had
        // picked the first preset word.
        Intent list = shadowOf(mWatch).getNextStartedActivityForResult().intent;
        String word = mWatch.getResources().getStringArray(R.array.preset_wearable_reply_array)[0];
        shadowOf(mWatch).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra("extra_list_item_reply_content", word));
        settle();
        // The phone's compose screen must carry both the picked word and the id of the message
        // being answered.
        Intent compose = startedOnPhone(MessageCompose.class);
        assertEquals(word, compose.getCharSequenceExtra("wearable_reply_word").toString());
        assertEquals(message("Hello").mId, compose.getLongExtra("message_id", -1));
    }

    @Test
    public void readLaterLandsATaskInTheTaskApp() {
        // The task app is put in place before the watch starts, so the read-later action has a
        // provider to write its task to.
        AppLauncher.installTaskApp();
        mail("Hello");
        startWatch();
        tapAction(3);
        Cursor task = mContext.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                new String[] {"title"}, null, null, null);
        try {
            assertTrue(task.moveToFirst());
            // The task's title is the sender's display name, not the message's subject.
            assertEquals("You", task.getString(0));
        } finally {
            task.close();
        }
    }

    @Test
    public void deleteWaitsForItsConfirmationAndATapCancelsIt() throws Exception {
        mail("Hello");
        startWatch();
        tapAction(4);
        // Delete starts a confirmation screen for a result; the test runs that screen itself and
        // hands its result code back to the watch.
        Intent confirm = shadowOf(mWatch).getNextStartedActivityForResult().intent;
        AutomaticConfirmationActivity tapped =
                Robolectric.buildActivity(AutomaticConfirmationActivity.class, confirm).setup().get();
        // A tap on the timer view cancels, so after settling the message must still be in place.
        tapped.onTimerSelected(tapped.findViewById(R.id.delayed_confirm));
        shadowOf(mWatch).receiveResult(confirm, shadowOf(tapped).getResultCode(), null);
        settle();
        assertNotNull(message("Hello"));

        tapAction(4);
        confirm = shadowOf(mWatch).getNextStartedActivityForResult().intent;
        AutomaticConfirmationActivity waited =
                Robolectric.buildActivity(AutomaticConfirmationActivity.class, confirm).setup().get();
        // Ten seconds of looper time with no tap lets the confirmation's timer run out, and the
        // screen finishes on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(waited.isFinishing());
        shadowOf(mWatch).receiveResult(confirm, shadowOf(waited).getResultCode(), null);
        // Either outcome counts as deleted: the row is gone, or it has moved out of the inbox.
        waitFor("the message deleted", () -> {
            EmailContent$Message deleted = message("Hello");
            return deleted == null || deleted.mMailboxKey != mInboxId;
        });
    }

    @Test
    public void openOnPhoneOpensTheMessageOnThePhone() {
        mail("Hello");
        startWatch();
        tapAction(6);
        Intent open = startedOnPhone(EmailActivity.class);
        assertEquals(message("Hello").mId, open.getLongExtra("MESSAGE_ID", -1));
    }

    /**
     * The system recreates the watch's screen (as after a while away): the list card or message
     * card shown still shows its mail, and the action page shown still opens it on the phone.
     */
    @Test
    public void aRecreatedWatchScreenStillShowsAndActsOnItsMessage() {
        mail("Hello");
        startWatch();
        // The subject is checked before any settle, so once recreate returns the restored list
        // card must already show the mail.
        mWatchController.recreate();
        mWatch = mWatchController.get();
        assertEquals("Hello", ((TextView) mWatch.findViewById(R.id.message_list_item_subject)).getText().toString());
        settle();

        showPage(0, 1);
        // Recreating with the message card current (column 1) checks that the card gets its
        // content back.
        mWatchController.recreate();
        mWatch = mWatchController.get();
        settle();
        assertEquals("Hello", ((TextView) mWatch.findViewById(R.id.message_view_subject)).getText().toString());

        // Column 6 is the open-on-phone page; after recreation its click must still point at the
        // same message id.
        showPage(0, 6);
        mWatchController.recreate();
        mWatch = mWatchController.get();
        settle();
        mWatch.findViewById(R.id.action).performClick();
        settle();
        Intent open = startedOnPhone(EmailActivity.class);
        assertEquals(message("Hello").mId, open.getLongExtra("MESSAGE_ID", -1));
    }

    /**
     * The watch's inbox picked in the general settings: VIP mail (none here) resets the watch's
     * list to none, all mail lists the inbox again; the row reads what was picked.
     */
    @Test
    public void vipFilterSettingResetsWatchList() {
        mail("Older", "Newer");
        startWatch();
        assertEquals(2, watchRows());
        // Destroying and dropping the running services means the settings screen below meets no
        // companion service already running.
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
        mServices.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // connectedNodeCount is static, so it would keep the earlier service's value unless reset
        // here.
        WearEmailControllerService.connectedNodeCount = 0;
        // The settings start a fresh service (in a new process), before it knows its nodes.
        GeneralPreferences general = SettingsScreensTest.open(Robolectric.buildActivity(
                AccountSettings.class, AccountSettings.createAccountSettingsIntent(mContext, mAccountId, null))
                .setup().get(), "General", GeneralPreferences.class);
        // With no VIP senders, picking VIP has to empty the watch's list once settled, and the
        // summary reads the entry picked.
        SettingsScreensTest.pick(general, "wearable_inbox_mode", "VIP messages");
        settle();
        assertEquals("VIP messages", general.findPreference("wearable_inbox_mode").getSummary().toString());
        assertEquals(0, watchRows());

        // Switching back to all mail has to list both inbox messages again.
        SettingsScreensTest.pick(general, "wearable_inbox_mode", "All messages");
        settle();
        assertEquals("All messages", general.findPreference("wearable_inbox_mode").getSummary().toString());
        assertEquals(2, watchRows());
    }
}
