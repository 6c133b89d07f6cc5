package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * New mail in an account's inbox, written through the provider, posts the account's new-mail
 * notification; reading it takes the notification down.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    Context mContext;
    long mAccountId;
    long mInboxId;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        NotificationController.instance = null;
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        account.save(mContext);
        mAccountId = account.mId;
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = mAccountId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        mInboxId = inbox.mId;
        NotificationController.getInstance(mContext).setNotificationsEnabled(true);
        idleWorker();
    }

    static void idleWorker() {
        shadowOf(NotificationController.handler.getLooper()).idle();
    }

    long deliver(String subject) {
        EmailContent$Message message = new EmailContent$Message();
        message.mAccountKey = mAccountId;
        message.mMailboxKey = mInboxId;
        message.mFrom = Address.pack(new Address[] {new Address("you@example.test", "You")});
        message.mSubject = subject;
        message.mSnippet = "See you at noon";
        message.mTimeStamp = System.currentTimeMillis();
        message.mFlagLoaded = EmailContent$Message.FLAG_LOADED_COMPLETE;
        message.save(mContext);
        idleWorker();
        return message.mId;
    }

    Notification newMailNotification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationController.getInstance(mContext).getNotificationId(mAccountId));
    }

    @Test
    public void newInboxMessagePostsNotification() {
        deliver("Lunch");

        Notification notification = newMailNotification();
        assertEquals("You", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lunch", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Me", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void twoMessagesShowTheirCountAndReadingThemCancels() {
        long first = deliver("Lunch");
        long second = deliver("Dinner");

        assertEquals("2 new messages", newMailNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        mContext.getContentResolver().update(EmailContent$Message.CONTENT_URI, read, "_id IN (?,?)",
                new String[] {Long.toString(first), Long.toString(second)});
        idleWorker();
        assertNull(newMailNotification());
    }
}
