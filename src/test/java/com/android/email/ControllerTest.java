package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.email.activity.setup.AccountSettings;
import com.android.email.mail.MessageSync;
import com.android.email.provider.EmailProvider;
import com.android.email.service.AsusWidgetRefreshService;
import com.android.email.service.AttachmentDownloadService;
import com.android.email.service.MailService;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.MessageFilter;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Controller's jobs against a GreenMail server (SMTP, IMAP and POP3) on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    GreenMail mServer;
    GreenMailUser mUser;
    Context mContext;
    Controller mController;
    final Results mResults = new Results();

    /** Collects the end (progress 100 or an error) of each Controller job. */
    static class Results extends Controller$Result {
        final LinkedBlockingQueue<Object[]> mDone = new LinkedBlockingQueue<Object[]>();

        private void done(String job, MessagingException e, int progress, long id) {
            if (e != null || progress == 100) {
                mDone.add(new Object[] { job, e, id });
            }
        }

        @Override
        public void updateMailboxListCallback(MessagingException e, long accountId, int progress) {
            done("list", e, progress, accountId);
        }

        @Override
        public void updateMailboxCallback(MessagingException e, long accountId, long mailboxId,
                int progress, int numNewMessages, ArrayList<Long> addedMessages) {
            done("sync", e, progress, mailboxId);
        }

        @Override
        public void onFetchComplete(MessagingException e, long mailboxId, long messageId) {
            done("fetch", e, 100, messageId);
        }

        @Override
        public void loadAttachmentCallback(MessagingException e, long accountId, long messageId,
                long attachmentId, int progress) {
            done("attachment", e, progress, attachmentId);
        }

        @Override
        public void sendMailCallback(MessagingException e, long accountId, long messageId,
                int progress) {
            if (messageId == -1) {
                done("send", e, progress, accountId);
            }
        }

        /** The result of the next job of that kind to end: its error, or null. */
        MessagingException await(String job) throws InterruptedException {
            while (true) {
                Object[] done = mDone.poll(30, TimeUnit.SECONDS);
                assertNotNull("no end of " + job, done);
                if (done[0].equals(job)) {
                    return (MessagingException) done[1];
                }
            }
        }
    }

    static void resetSingleton(Class<?> klass) throws Exception {
        Field f = klass.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        mServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3") });
        mServer.start();
        mUser = mServer.setUser("me@example.test", "me", "secret");
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        resetSingleton(Controller.class);
        resetSingleton(RefreshManager.class);
        // Nor an attachment batch whose flush an earlier test's end cut off.
        resetSingleton(
                Class.forName("com.android.email.provider.EmailProvider$AttachmentUpdateHandler"));
        NotificationControllerTest.freshController();
        mController = Controller.getInstance(mContext);
        mController.addResultCallback(mResults);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** An account whose servers are the GreenMail ones, as its HostAuth uris name them. */
    long createAccount(String protocol, int smtpPort) throws Exception {
        int port = protocol.equals("imap") ? mServer.getImap().getPort()
                : mServer.getPop3().getPort();
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv,
                protocol + "://me:secret@127.0.0.1:" + port);
        account.mHostAuthSend = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthSend, "smtp://me:secret@127.0.0.1:" + smtpPort);
        account.save(mContext);
        return account.mId;
    }

    void deliver(String subject, String body) throws Exception {
        mUser.deliver(GreenMailUtil.newMimeMessage("From: You <you@example.test>\r\n"
                + "To: me@example.test\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n"));
    }

    /** The inbox made by a first sync of the account's folder list. */
    long syncInbox(long accountId) throws Exception {
        mController.updateMailboxList(accountId);
        assertNull(mResults.await("list"));
        long inbox = Mailbox.findMailboxOfType(mContext, accountId, 0);
        mController.updateMailbox(accountId, inbox, true);
        assertNull(mResults.await("sync"));
        return inbox;
    }

    long findMessage(long mailboxId, String subject) {
        Cursor c = mContext.getContentResolver().query(EmailContent$Message.CONTENT_URI,
                new String[] { "_id" }, "mailboxKey=? AND subject=?",
                new String[] { Long.toString(mailboxId), subject }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The IMAP folder of the GreenMail user, opened read-write, seen as another client sees it. */
    Folder serverFolder(String name) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mServer.getImap().getPort(), "me", "secret");
        Folder folder = store.getFolder(name);
        folder.open(Folder.READ_WRITE);
        return folder;
    }

    @Test
    public void imapRefreshAddsNewMailAndDropsMailDeletedOnServer() throws Exception {
        deliver("Hello", "First message");
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long inbox = syncInbox(accountId);
        long id = findMessage(inbox, "Hello");
        assertTrue(id != -1);
        EmailContent$Message msg = EmailContent$Message.restoreMessageWithId(mContext, id);
        assertEquals("You", msg.mDisplayName);
        assertEquals(1, msg.mFlagLoaded);

        Folder folder = serverFolder("INBOX");
        // Reading it for the sync left it unread on the server.
        assertFalse(folder.getMessage(1).isSet(Flags.Flag.SEEN));
        folder.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        folder.close(true);
        deliver("Second", "Another");
        mController.updateMailbox(accountId, inbox, true);
        assertNull(mResults.await("sync"));
        assertEquals(-1, findMessage(inbox, "Hello"));
        assertTrue(findMessage(inbox, "Second") != -1);
    }

    @Test
    public void aTrashFolderInsideTheInboxBecomesTheAccountsTrash() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mServer.getImap().getPort(), "me", "secret");
        store.getFolder("INBOX.Trash").create(Folder.HOLDS_MESSAGES);
        store.close();
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        mController.updateMailboxList(accountId);
        assertNull(mResults.await("list"));
        assertEquals(1, EmailContent.count(mContext, Mailbox.CONTENT_URI,
                "accountKey=? AND serverId=? AND type=?", new String[] { Long.toString(accountId),
                        "INBOX.Trash", Integer.toString(Mailbox.TYPE_TRASH) }));
    }

    @Test
    public void pop3RefreshAddsNewMail() throws Exception {
        deliver("Over POP3", "Text");
        long accountId = createAccount("pop3", mServer.getSmtp().getPort());
        long inbox = syncInbox(accountId);
        long id = findMessage(inbox, "Over POP3");
        assertTrue(id != -1);
        // A second refresh brings nothing twice.
        mController.updateMailbox(accountId, inbox, true);
        assertNull(mResults.await("sync"));
        assertEquals(1, EmailContent.count(mContext, EmailContent$Message.CONTENT_URI,
                "mailboxKey=?", new String[] { Long.toString(inbox) }));
        // Deleted to the Trash it stays on the server; deleted from the Trash it goes there too.
        mController.deleteMessage(id);
        mController.deleteMessage(id);
        mController.updateMailbox(accountId, inbox, true);
        assertNull(mResults.await("sync"));
        assertEquals(0, serverFolder("INBOX").getMessageCount());
        assertEquals(-1, findMessage(inbox, "Over POP3"));
    }

    EmailContent$Message draft(long accountId, String subject) {
        EmailContent$Message msg = new EmailContent$Message();
        msg.mAccountKey = accountId;
        msg.mFrom = "me@example.test";
        msg.mTo = "Friend <friend@example.test>";
        msg.mSubject = subject;
        msg.mText = "See you";
        mController.saveToMailbox(msg, 3);
        return msg;
    }

    @Test
    public void sendDeliversTheOutboxAndMovesItToSent() throws Exception {
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        EmailContent$Message msg = draft(accountId, "Lunch");
        mController.sendMessage(msg);
        assertNull(mResults.await("send"));

        assertEquals(1, mServer.getReceivedMessagesForDomain("friend@example.test").length);
        assertEquals("See you", GreenMailUtil.getBody(
                mServer.getReceivedMessagesForDomain("friend@example.test")[0]).trim());
        long sent = Mailbox.findMailboxOfType(mContext, accountId, 5);
        assertEquals(sent, EmailContent$Message.restoreMessageWithId(mContext, msg.mId).mMailboxKey);
    }

    @Test
    public void sendFailureIsReportedAndTheMessageStaysInTheOutbox() throws Exception {
        int closedPort = mServer.getSmtp().getPort();
        mServer.getSmtp().stopService();
        long accountId = createAccount("imap", closedPort);
        EmailContent$Message msg = draft(accountId, "Unsent");
        mController.sendMessage(msg);
        assertNotNull(mResults.await("send"));
        long outbox = Mailbox.findMailboxOfType(mContext, accountId, 4);
        assertEquals(outbox, EmailContent$Message.restoreMessageWithId(mContext, msg.mId).mMailboxKey);

        // The failure is told in a notification that opens the Outbox
        Notification notification = notifications().getNotification(Long.toString(accountId), 7);
        assertEquals("1 message was not sent(Me)",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(outbox, shadowOf(notification.contentIntent).getSavedIntent()
                .getLongExtra("MAILBOX_ID", -1));
    }

    /**
     * After a reboot the launcher's badge shows the unread mail and the mail check is armed again;
     * when it goes off, the account's inbox is synced and its new mail joins the account's new-mail
     * notification.
     */
    @Test
    public void bootArmsTheMailCheckWhoseNewMailIsNotified() throws Exception {
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        deliver("Hello", "First message");
        long inbox = syncInbox(accountId);
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", 15);
        mContext.getContentResolver().update(ContentUris.withAppendedId(Account.CONTENT_URI, accountId), cv, null, null);
        cv = new ContentValues();
        cv.put("syncTime", 0);
        mContext.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, inbox), cv, null, null);
        deliver("Lunch", "At noon");

        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        shadowOf(NotificationController.handler.getLooper()).idle();
        assertEquals(1, awaitBroadcast("android.intent.action.BADGE_COUNT_UPDATE")
                .getIntExtra("badge_count", -1));
        ShadowAlarmManager.ScheduledAlarm check = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                check = alarm;
            }
        }
        Intent wakeup = shadowOf(check.operation).getSavedIntent();
        assertEquals(MailService.class.getName(), wakeup.getComponent().getClassName());

        Robolectric.buildService(MailService.class, wakeup).create().startCommand(0, 1);
        assertNull(mResults.await("sync"));
        Thread.sleep(100);
        shadowOf(NotificationController.handler.getLooper()).idle();
        Notification notification = notifications().getNotification(0x10000000 + (int) accountId);
        // Lunch alone, or among the grouped lines while Hello is still unread
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String shown = notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                + (lines == null ? "" : java.util.Arrays.toString(lines));
        assertTrue(shown, shown.contains("Lunch"));
    }

    /** The mail widget's refresh, as the widget starts it; its force-stop broadcast ends it. */
    @Test
    public void widgetRefreshSyncsTheMailboxUntilForcedToStop() throws Exception {
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long inbox = syncInbox(accountId);
        deliver("Lunch", "At noon");

        // The widget's refresh button is tapped twice.
        ServiceController<AsusWidgetRefreshService> started = Robolectric.buildService(
                AsusWidgetRefreshService.class,
                new Intent().putExtra("account_id", accountId).putExtra("mailbox_id", inbox))
                .create().startCommand(0, 1).startCommand(0, 2);
        AsusWidgetRefreshService service = started.get();
        long end = System.currentTimeMillis() + 10000;
        while (!RefreshManager.getInstance(mContext).isMailboxRefreshing(inbox)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull(mResults.await("sync"));
        assertTrue(findMessage(inbox, "Lunch") != -1);
        assertTrue(awaitBroadcast("AsusWidgetRefresh.CHECK_STATE_ACTION")
                .getBooleanExtra("widget_isrefreshing", false));

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        mContext.sendBroadcast(new Intent("AsusWidgetRefresh.REFRESH_FORCESTOP_ACTION"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(awaitBroadcast("AsusWidgetRefresh.CHECK_STATE_ACTION")
                .getBooleanExtra("widget_isrefreshing", true));

        // Once the service is gone, nothing of it still listens for force-stop broadcasts.
        started.destroy();
        for (ShadowApplication.Wrapper receiver
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction("AsusWidgetRefresh.REFRESH_FORCESTOP_ACTION"));
        }
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void refusedLoginRaisesTheLoginFailedNotification() throws Exception {
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        ContentValues cv = new ContentValues();
        cv.put("password", "wrong");
        mContext.getContentResolver().update(ContentUris.withAppendedId(HostAuth.CONTENT_URI,
                Account.restoreAccountWithId(mContext, accountId).mHostAuthKeyRecv), cv, null, null);
        long inbox = MessageSync.findOrCreateMailbox(mContext, accountId, Mailbox.TYPE_INBOX);

        mController.updateMailbox(accountId, inbox, false);
        assertEquals(5, mResults.await("sync").getExceptionType());

        Notification notification = notifications().getNotification(0x20000000 + (int) accountId);
        assertEquals("Sign-in failed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(AccountSettings.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    /** The voice agent's intents, started as that app starts them, answered by broadcasts. */
    @Test
    public void voiceAgentChecksTheAccountAndSendsThroughIt() throws Exception {
        createAccount("imap", mServer.getSmtp().getPort());
        startEchoService(new Intent("com.teltario.voiceagent.CHECK_ACCOUNT"));
        assertEquals(0, awaitBroadcast("com.teltario.voiceagent.CHECK_ACCOUNT_FEEDBACK")
                .getIntExtra("com.teltario.voiceagent.RESULT", -1));

        startEchoService(new Intent("com.teltario.voiceagent.SEND_MAIL")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"friend@example.test"})
                .putExtra(Intent.EXTRA_SUBJECT, "Dinner").putExtra(Intent.EXTRA_TEXT, "At eight"));
        assertEquals(0, awaitBroadcast("com.teltario.voiceagent.SEND_MAIL_FEEDBACK")
                .getIntExtra("com.teltario.voiceagent.RESULT", -1));
        MimeMessage sent = mServer.getReceivedMessagesForDomain("friend@example.test")[0];
        assertEquals("Dinner", sent.getSubject());
    }

    /**
     * The voice agent's mail with an empty recipient list is saved and sent as any other; the
     * server takes no mail without recipients, so it waits in the Outbox with the send-failure
     * notification, and the agent hears nothing (it is answered on a send that succeeds).
     */
    @Test
    public void voiceAgentMailWithoutRecipientsWaitsInTheOutbox() throws Exception {
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        startEchoService(new Intent("com.teltario.voiceagent.SEND_MAIL")
                .putExtra(Intent.EXTRA_EMAIL, new String[0]).putExtra(Intent.EXTRA_SUBJECT, "Dinner"));
        assertNotNull(mResults.await("send"));
        assertNotNull(notifications().getNotification(Long.toString(accountId), 7));
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals("com.teltario.voiceagent.SEND_MAIL_FEEDBACK", sent.getAction());
        }
    }

    void startEchoService(Intent intent) {
        Robolectric.buildService(EmailEchoService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the broadcast the service sends from its worker thread. */
    Intent awaitBroadcast(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // A copy: the service's worker thread adds to the list meanwhile
            for (Intent intent : new ArrayList<>(
                    shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void localChangesReachTheImapServerOnTheNextSync() throws Exception {
        deliver("Keep", "one");
        deliver("Drop", "two");
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long inbox = syncInbox(accountId);
        long keep = findMessage(inbox, "Keep");
        long drop = findMessage(inbox, "Drop");

        mController.setMessagesRead(new long[] { keep }, true);
        mController.setMessageFavorite(new long[] { keep }, true);
        mController.deleteMessage(drop);
        mController.updateMailbox(accountId, inbox, true);
        assertNull(mResults.await("sync"));

        EmailContent$Message kept = EmailContent$Message.restoreMessageWithId(mContext, keep);
        assertTrue(kept.mFlagRead);
        assertTrue(kept.mFlagFavorite);
        long trash = Mailbox.findMailboxOfType(mContext, accountId, 6);
        assertEquals(trash, EmailContent$Message.restoreMessageWithId(mContext, drop).mMailboxKey);
        Folder folder = serverFolder("INBOX");
        assertEquals(1, folder.getMessageCount());
        jakarta.mail.Message m = folder.getMessage(1);
        assertEquals("Keep", m.getSubject());
        assertTrue(m.isSet(Flags.Flag.SEEN));
        assertTrue(m.isSet(Flags.Flag.FLAGGED));
        folder.close(false);
        assertEquals(0, EmailContent.count(mContext, EmailContent$Message.UPDATED_CONTENT_URI));
    }

    @Test
    public void moveGoesToTheServerFolder() throws Exception {
        deliver("Archive me", "text");
        Folder archive = serverFolder("INBOX").getStore().getFolder("Archive");
        archive.create(Folder.HOLDS_MESSAGES);
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long inbox = syncInbox(accountId);
        long archiveId = findMailboxByServerId(accountId, "Archive");
        long id = findMessage(inbox, "Archive me");

        mController.moveMessages(new long[] { id }, archiveId);
        mController.updateMailbox(accountId, inbox, true);
        assertNull(mResults.await("sync"));
        archive.open(Folder.READ_ONLY);
        assertEquals(1, archive.getMessageCount());
        assertEquals(0, serverFolder("INBOX").getMessageCount());
        // The local copy takes the server's new uid, so a sync of Archive keeps just it.
        mController.updateMailbox(accountId, archiveId, true);
        assertNull(mResults.await("sync"));
        assertEquals(1, EmailContent.count(mContext, EmailContent$Message.CONTENT_URI,
                "mailboxKey=?", new String[] { Long.toString(archiveId) }));
    }

    @Test
    public void loadMoreFetchesOlderMessages() throws Exception {
        deliver("One", "1");
        deliver("Two", "2");
        deliver("Three", "3");
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        ContentValues cv = new ContentValues();
        cv.put("AEdownloadNumber", 2);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Account.CONTENT_URI, accountId), cv, null, null);
        long inbox = syncInbox(accountId);
        assertEquals(-1, findMessage(inbox, "One"));
        assertTrue(findMessage(inbox, "Three") != -1);

        mController.loadMoreMessages(inbox);
        assertNull(mResults.await("sync"));
        assertTrue(findMessage(inbox, "One") != -1);
    }

    @Test
    public void serverSearchFillsTheSearchMailbox() throws Exception {
        deliver("Apple pie", "sweet");
        deliver("Bread", "plain");
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long inbox = syncInbox(accountId);
        int found = mController.searchMessages(accountId,
                new MessageFilter(inbox, "Apple", MessageFilter.CRITERIA_SUBJECT, null));
        assertEquals(1, found);
        long search = Mailbox.findMailboxOfType(mContext, accountId, MessageSync.TYPE_SEARCH);
        long id = findMessage(search, "Apple pie");
        assertTrue(id != -1);
        // A result downloads from the folder it was found in.
        mController.downloadFullMessage(id);
        assertNull(mResults.await("fetch"));
        assertEquals("sweet", EmailContent$Body.restoreBodyWithMessageId(mContext, id)
                .mTextContent.trim());
    }

    /** Delivers a message with a 40 KB attachment, larger than a sync loads whole. */
    public static void deliverPhoto(GreenMailUser user, byte[] data) throws Exception {
        new java.util.Random(1).nextBytes(data);
        MimeMessage big = new MimeMessage(Session.getInstance(new Properties()));
        big.setFrom("you@example.test");
        big.setRecipients(jakarta.mail.Message.RecipientType.TO, "me@example.test");
        big.setSubject("Photo");
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Here it is");
        mixed.addBodyPart(text);
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new jakarta.activation.DataHandler(
                new jakarta.mail.util.ByteArrayDataSource(data, "image/jpeg")));
        file.setFileName("photo.jpg");
        mixed.addBodyPart(file);
        big.setContent(mixed);
        big.saveChanges();
        user.deliver(big);
    }

    /** Runs the AttachmentDownloadService that EmailProvider's batching delay ends in. */
    public static void runStartedDownloadService() throws Exception {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(started);
        Robolectric.buildService(AttachmentDownloadService.class, started).create()
                .startCommand(0, 1);
    }

    @Test
    public void largeMessageLoadsInFullAndItsAttachmentOnRequest() throws Exception {
        byte[] data = new byte[40 * 1024];
        deliverPhoto(mUser, data);
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long inbox = syncInbox(accountId);
        long id = findMessage(inbox, "Photo");
        assertEquals(2,
                EmailContent$Message.restoreMessageWithId(mContext, id).mFlagLoaded);

        mController.downloadFullMessage(id);
        assertNull(mResults.await("fetch"));
        assertEquals(1,
                EmailContent$Message.restoreMessageWithId(mContext, id).mFlagLoaded);
        EmailContent$Attachment[] atts =
                EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext, id);
        assertEquals(1, atts.length);
        assertEquals("photo.jpg", atts[0].mFileName);
        assertNull(atts[0].mContentUri);

        // Asking for the download flags the attachment; EmailProvider hands the change on to
        // AttachmentDownloadService after its batching delay.
        ContentValues cv = new ContentValues();
        cv.put("flags", MessageSync.FLAG_DOWNLOAD_USER_REQUEST);
        EmailContent$Attachment.update(mContext, EmailContent$Attachment.CONTENT_URI,
                atts[0].mId, cv);
        runStartedDownloadService();
        assertNull(mResults.await("attachment"));
        EmailContent$Attachment att = EmailContent$Attachment.findById(mContext, atts[0].mId);
        assertEquals(0, att.mFlags & MessageSync.FLAG_DOWNLOAD_USER_REQUEST);
        java.io.InputStream in = mContext.getContentResolver().openInputStream(
                android.net.Uri.parse(att.mContentUri));
        assertTrue(java.util.Arrays.equals(data, in.readAllBytes()));
        in.close();
    }

    @Test
    public void forwardWaitsInTheOutboxForItsAttachment() throws Exception {
        byte[] data = new byte[40 * 1024];
        deliverPhoto(mUser, data);
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long source = findMessage(syncInbox(accountId), "Photo");
        mController.downloadFullMessage(source);
        assertNull(mResults.await("fetch"));

        EmailContent$Message forward = new EmailContent$Message();
        forward.mAccountKey = accountId;
        forward.mTo = "friend@example.test";
        forward.mSubject = "Fwd: Photo";
        forward.mText = "Look";
        forward.mSourceKey = source;
        forward.mAttachments = new ArrayList<EmailContent$Attachment>();
        EmailContent$Attachment att =
                EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext, source)[0];
        att.mId = -1;
        att.mFlags = MessageSync.FLAG_DOWNLOAD_FORWARD;
        forward.mAttachments.add(att);
        mController.saveToMailbox(forward, 3);
        mController.sendMessage(forward);
        assertNull(mResults.await("send"));
        assertEquals(0, mServer.getReceivedMessagesForDomain("friend@example.test").length);

        runStartedDownloadService();
        assertNull(mResults.await("attachment"));
        assertNull(mResults.await("send"));
        MimeMessage sent = mServer.getReceivedMessagesForDomain("friend@example.test")[0];
        MimeMultipart parts = (MimeMultipart) sent.getContent();
        assertTrue(java.util.Arrays.equals(data,
                parts.getBodyPart(1).getInputStream().readAllBytes()));
    }

    @Test
    public void refreshManagerKeepsTheStateOfARefresh() throws Exception {
        deliver("Hi", "text");
        long accountId = createAccount("imap", mServer.getSmtp().getPort());
        long inbox = MessageSync.findOrCreateMailbox(mContext, accountId, 0);
        RefreshManager manager = RefreshManager.getInstance(mContext);
        final ArrayList<String> heard = new ArrayList<String>();
        manager.registerListener(new RefreshManager$Listener() {
            public void onRefreshStatus(long account, long mailbox, String status) {
                heard.add(mailbox + ":" + status);
            }

            public void onRefreshError(long account, long mailbox, MessagingException e) {
                heard.add(mailbox + ":error");
            }
        });
        assertTrue(manager.refreshMessageList(accountId, inbox, true));
        assertTrue(manager.isMessageListRefreshing(inbox));
        assertTrue(manager.isRefreshing(accountId));
        // A second request while one runs is not started.
        assertFalse(manager.refreshMessageList(accountId, inbox, true));
        assertNull(mResults.await("sync"));
        // The manager hears the result on the UI thread.
        for (int i = 0; i < 50 && manager.isMessageListRefreshing(inbox); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(manager.isMessageListRefreshing(inbox));
        assertTrue(manager.getLastMessageListRefreshTime(inbox) > 0);
        assertEquals(java.util.Arrays.asList(inbox + ":0", inbox + ":100"), heard);
        assertTrue(findMessage(inbox, "Hi") != -1);
    }

    long findMailboxByServerId(long accountId, String serverId) {
        Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                new String[] { "_id" }, "accountKey=? AND serverId=?",
                new String[] { Long.toString(accountId), serverId }, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
