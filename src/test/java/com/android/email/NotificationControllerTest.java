/*
 * Tests under Robolectric that saving a new message through the EmailProvider posts the account's
 * new-mail notification, and that reading the message or using the notification's actions takes it
 * down again. Every test starts from a reset NotificationController with one account and its
 * inbox. It then saves messages with deliver, runs the controller's worker looper, and reads the
 * notification back from the shadow NotificationManager by the id the controller gives the
 * account. The controller's static instance, worker thread and handler are shared state, so
 * freshController clears them before the fixture is built. Tests whose effects land on a
 * background thread poll the provider until the row changes. SenderPhotoTest reuses this setUp and
 * its helpers through an instance of the class.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.VIPManager;
import com.teltario.contract.TaskContract$TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * New mail in an account's inbox, written through the provider, posts the account's new-mail
 * notification; reading it takes the notification down; its intents open the message and do its
 * actions.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    Context mContext;
    /**
     * Row ids the provider assigns to the account and inbox in setUp; deliver files every message
     * under both, and newMailNotification looks the notification up by the account id.
     */
    long mAccountId;
    long mInboxId;

    @Before
    public void setUp() {
        // Registers a real EmailProvider under the content authority, so the save calls and
        // resolver queries in every test reach it.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        // Runs before the getInstance call below, so the instance and its worker are built for
        // this test's application rather than left over from an earlier test.
        freshController();
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        account.save(mContext);
        // The account's mId is only set once save has inserted the row, so it is read back
        // afterwards.
        mAccountId = account.mId;
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = mAccountId;
        // The mailbox is typed as the inbox because every test here expects mail filed in it to
        // notify.
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        mInboxId = inbox.mId;
        NotificationController.getInstance(mContext).setNotificationsEnabled(true);
        // idleWorker dereferences handler, so it relies on the getInstance call above having
        // created the worker; it runs anything already queued so each test starts with an empty
        // queue.
        idleWorker();
    }

    /**
     * The notification controller as a new process has it: no instance and no worker thread (the
     * host quits the loopers of a test when it ends).
     */
    public static void freshController() {
        // All three statics are cleared together; the next getInstance rebuilds them for the
        // current application.
        NotificationController.instance = null;
        NotificationController.notificationThread = null;
        NotificationController.handler = null;
    }

    static void idleWorker() {
        // Runs every task queued on the worker's looper right away, since Robolectric does not run
        // it by itself; callers use it after each provider change so the controller's reaction has
        // happened before they assert.
        shadowOf(NotificationController.handler.getLooper()).idle();
    }

    long deliver(String subject) {
        // The default sender's display name "You" is what the title assertions expect.
        return deliver(new Address("you@example.test", "You"), subject);
    }

    long deliver(Address from, String subject) {
        EmailContent$Message message = new EmailContent$Message();
        message.mAccountKey = mAccountId;
        message.mMailboxKey = mInboxId;
        // Address.pack turns the single-sender array into the packed string the message row stores
        // in mFrom.
        message.mFrom = Address.pack(new Address[] {from});
        message.mSubject = subject;
        message.mSnippet = "See you at noon";
        message.mTimeStamp = System.currentTimeMillis();
        message.mFlagLoaded = EmailContent$Message.FLAG_LOADED_COMPLETE;
        message.save(mContext);
        // The save inserts the row through the provider; running the worker straight after lets
        // the controller handle the change, so the notification already exists when deliver
        // returns.
        idleWorker();
        return message.mId;
    }

    Notification newMailNotification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup uses no tag, so the tagged undo notification is not found here; it returns
        // null when nothing is posted under the id, which the assertNull checks rely on.
        return shadowOf(manager).getNotification(NotificationController.getInstance(mContext).getNotificationId(mAccountId));
    }

    @Test
    public void newInboxMessagePostsNotification() {
        deliver("Lunch");

        Notification notification = newMailNotification();
        // The title is the sender's display name, the text is the subject, and the sub-text is the
        // account's display name "Me".
        assertEquals("You", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Me", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    /** With the VIP notification filter on, only mail from the contacts' VIP group notifies. */
    @Test
    public void vipFilterNotifiesOfVipMailOnly() throws Exception {
        // A fresh process has not read the VIP addresses yet.
        Field read = VIPManager.class.getDeclaredField("sInitialized");
        read.setAccessible(true);
        // set(null, …) works because the field is static; clearing it makes the manager read the
        // VIP group again from the contacts added below.
        read.set(null, false);
        DeviceContacts.install();
        // Adds one contact, "Boss", as a member of a new group named "VIP", which is what the
        // filter matches senders against.
        DeviceContacts.addMember(DeviceContacts.addContact("Boss", "boss@example.test"),
                DeviceContacts.addGroup("VIP", null, null));
        Preferences.getInstance(mContext).setVipNotificationFilterEnabled(true);
        try {
            deliver("Lunch");
            assertNull(newMailNotification());
            deliver(new Address("boss@example.test", "Boss"), "Report");
            assertEquals("Boss", newMailNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        } finally {
            // The app's Preferences outlive a test
            Preferences.getInstance(mContext).setVipNotificationFilterEnabled(false);
        }
    }

    @Test
    public void twoMessagesShowTheirCountAndReadingThemCancels() {
        long first = deliver("Lunch");
        long second = deliver("Dinner");

        // With two unread messages the title changes from the sender's name to a count.
        assertEquals("2 new messages", newMailNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        // One update marks both rows read by listing their ids in the selection; the worker then
        // runs, and the notification is gone.
        mContext.getContentResolver().update(EmailContent$Message.CONTENT_URI, read, "_id IN (?,?)",
                new String[] {Long.toString(first), Long.toString(second)});
        idleWorker();
        assertNull(newMailNotification());
    }

    static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            // contentEquals compares the title's characters, since action titles are CharSequences
            // and may not be Strings.
            if (title.contentEquals(action.title)) {
                return action;
            }
        }
        // A missing action fails the test with its title, rather than with a null further on.
        throw new AssertionError("no action " + title);
    }

    /** Waits for the Controller's background job to move the message into a mailbox of the type. */
    void awaitMailboxType(long messageId, int type) throws InterruptedException {
        // Polling is bounded at 10 seconds; on timeout the loop just ends, and the caller's own
        // assertions report the failure.
        long end = System.currentTimeMillis() + 10000;
        // Each pass re-reads the message, then its current mailbox, so a move is seen as soon as
        // the row's mMailboxKey changes.
        while (Mailbox.restoreMailboxWithId(mContext, EmailContent$Message.restoreMessageWithId(
                mContext, messageId).mMailboxKey).mType != type && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The provider tells its observers just after the row changed
        Thread.sleep(100);
        // Both the worker's and the main looper's queues are run, since the notification changes
        // can be posted from either.
        idleWorker();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOpensTheMessageAndDeleteCanBeUndone() throws Exception {
        long id = deliver("Lunch");
        Notification notification = newMailNotification();
        // The shadow keeps the Intent the PendingIntent was built from, so its target and extras
        // can be checked without starting anything.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.android.email.activity.EmailActivity", open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("MESSAGE_ID", -1));

        action(notification, "Delete").actionIntent.send();
        // Running the main looper delivers the action's broadcast; the move itself then happens in
        // the background, hence the wait below.
        shadowOf(Looper.getMainLooper()).idle();
        awaitMailboxType(id, Mailbox.TYPE_TRASH);
        assertNull(newMailNotification());
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int accountNotification = NotificationController.getInstance(mContext).getNotificationId(mAccountId);
        // The undo notification shares the account's id but carries the tag "undo", so it sits
        // beside the new-mail one and is looked up separately.
        Notification undo = shadowOf(manager).getNotification("undo", accountNotification);
        assertEquals("Lunch", undo.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        action(undo, "Undo").actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitMailboxType(id, Mailbox.TYPE_INBOX);
        // After Undo the tagged notification is gone, and the message back in the inbox brings the
        // new-mail notification back.
        assertNull(shadowOf(manager).getNotification("undo", accountNotification));
        assertNotNull(newMailNotification());
    }

    /** The watch's actions on the notification: reply with a picked text, and delete. */
    @Test
    public void watchRepliesAndDeletes() throws Exception {
        long id = deliver("Lunch");
        Notification notification = newMailNotification();
        // The extender reads the wearable actions stored in the notification's extras; these tests
        // pick them by position, and the actions at indexes 0, 2 and 3 are exercised.
        NotificationCompat.WearableExtender watch = new NotificationCompat.WearableExtender(notification);

        Intent picked = new Intent();
        Bundle answer = new Bundle();
        answer.putCharSequence("com.teltario.email.NotificationController.voicereply", "Yes");
        NotificationCompat.Action reply = watch.getActions().get(0);
        // Builds the Intent a watch would send back: the chosen word is filed under the remote
        // input's result key and attached as RemoteInput results.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), picked, answer);
        // Sending with the picked Intent fills it into the action's Intent, so the handler
        // receives both the message's extras and the reply.
        reply.actionIntent.send(mContext, 0, picked);
        shadowOf(Looper.getMainLooper()).idle();
        // The reply opens a compose screen carrying the message id and the word picked on the
        // watch.
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(id, compose.getLongExtra("message_id", -1));
        assertEquals("Yes", compose.getCharSequenceExtra("wearable_reply_word").toString());

        watch.getActions().get(2).actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitMailboxType(id, Mailbox.TYPE_TRASH);
        assertNull(newMailNotification());
    }

    /** The watch's "Mark as read" marks the message read; it keeps no read-later task of it. */
    @Test
    public void watchMarksTheMessageRead() throws Exception {
        // The task app is installed so that a read-later task could be kept; the zero count below
        // then shows marking read keeps none.
        AppLauncher.installTaskApp();
        long id = deliver("Lunch");

        new NotificationCompat.WearableExtender(newMailNotification()).getActions().get(3)
                .actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is gone as soon as the broadcast is handled, although the read flag is
        // written later, hence the poll below.
        assertNull(newMailNotification());
        Cursor task = mContext.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                null, null, null, null);
        try {
            assertEquals(0, task.getCount());
        } finally {
            task.close();
        }
        long end = System.currentTimeMillis() + 10000;
        // The read flag is written off the test's thread, so it is polled for up to 10 seconds
        // before the final assertion.
        while (!EmailContent$Message.restoreMessageWithId(mContext, id).mFlagRead
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(EmailContent$Message.restoreMessageWithId(mContext, id).mFlagRead);
    }

    /** With the task app on the device, "Read later" keeps the message as a task that reopens it. */
    @Test
    public void readLaterMakesATaskThatReopensTheMessage() throws Exception {
        AppLauncher.installTaskApp();
        long id = deliver("Lunch");

        action(newMailNotification(), "Read later").actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(newMailNotification());
        Cursor task = mContext.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                new String[] {"later_intent"}, null, null, null);
        try {
            assertTrue(task.moveToFirst());
            // URI_INTENT_SCHEME parses the "intent:" form, restoring the extras checked below.
            Intent reopen = Intent.parseUri(task.getString(0), Intent.URI_INTENT_SCHEME);
            assertEquals(id, reopen.getLongExtra("MESSAGE_ID", -1));
            assertEquals(mInboxId, reopen.getLongExtra("MAILBOX_ID", -1));
            assertEquals(mAccountId, reopen.getLongExtra("ACCOUNT_ID", -1));
        } finally {
            task.close();
        }
    }
}
