package com.android.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.ContentObserver;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmailProviderTest {
    private Context mContext;

    /** Records the URIs its observer is told about. */
    private static class Recorder extends ContentObserver {
        final ArrayList<Uri> mUris = new ArrayList<Uri>();

        Recorder() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            mUris.add(uri);
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
    }

    private Recorder observe(Uri uri) {
        Recorder recorder = new Recorder();
        mContext.getContentResolver().registerContentObserver(uri, true, recorder);
        return recorder;
    }

    @Test
    public void accountWithHostAuthsAndPolicyIsSavedReadUpdatedAndDeleted() {
        Recorder accounts = observe(Account.CONTENT_URI);
        Account account = new Account();
        account.setEmailAddress("ann@example.com");
        account.setSenderName("Ann");
        account.mHostAuthRecv = new HostAuth();
        account.mHostAuthSend = new HostAuth();
        account.mPolicy = new Policy();
        account.mPolicy.mMaxEmailLookback = 3;
        try {
            HostAuth.setFromUri(account.mHostAuthRecv, "imap+ssl+://ann:pw@127.0.0.1:3993");
            HostAuth.setFromUri(account.mHostAuthSend, "smtp+tls+://127.0.0.1");
        } catch (java.net.URISyntaxException e) {
            throw new AssertionError(e);
        }
        account.save(mContext);
        assertFalse(accounts.mUris.isEmpty());

        Account read = Account.restoreAccountWithId(mContext, account.mId);
        assertEquals("ann@example.com", read.getEmailAddress());
        assertEquals("imap", read.getProtocol(mContext));
        HostAuth recv = read.getRecvAuth(mContext);
        assertEquals("127.0.0.1", recv.mAddress);
        assertEquals(3993, recv.mPort);
        assertEquals("pw", recv.mPassword);
        assertEquals(read.mId, recv.mAccountKey);
        assertEquals(587, read.getSendAuth(mContext).mPort);
        assertEquals(3, Policy.restorePolicyWithId(mContext, read.mPolicyKey).mMaxEmailLookback);
        assertEquals(account.mId, Account.getDefaultAccountId(mContext));

        accounts.mUris.clear();
        ContentValues cv = new ContentValues();
        cv.put("displayName", "Work");
        read.update(mContext, cv);
        assertFalse(accounts.mUris.isEmpty());
        assertEquals("Work", Account.restoreAccountWithId(mContext, account.mId).getDisplayName());

        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        assertEquals(inbox.mId, Account.getInboxMailboxId(mContext, account.mId));

        // The triggers take the HostAuths, the Policy and the mailboxes with the account
        read.delete(mContext);
        assertNull(Account.restoreAccountWithId(mContext, account.mId));
        assertNull(HostAuth.restoreHostAuthWithId(mContext, recv.mId));
        assertNull(Policy.restorePolicyWithId(mContext, read.mPolicyKey));
        assertNull(Mailbox.restoreMailboxWithId(mContext, inbox.mId));
    }

    @Test
    public void messageWithBodyAndAttachmentsIsSavedReadUpdatedAndDeleted() {
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = 1;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        Recorder notifier = observe(EmailContent$Message.NOTIFIER_URI);

        EmailContent$Message message = new EmailContent$Message();
        message.mAccountKey = 1;
        message.mMailboxKey = inbox.mId;
        message.mSubject = "Hello";
        message.mFrom = "Bob <bob@example.com>";
        message.mText = "Hi there";
        message.mHtml = "<p>Hi there</p>";
        message.mAttachments = new ArrayList<EmailContent$Attachment>();
        EmailContent$Attachment attachment = new EmailContent$Attachment();
        attachment.mFileName = "a.txt";
        attachment.mMimeType = "text/plain";
        attachment.mSize = 5;
        message.mAttachments.add(attachment);
        message.save(mContext);
        assertFalse(notifier.mUris.isEmpty());

        EmailContent$Message read = EmailContent$Message.restoreMessageWithId(mContext, message.mId);
        assertEquals("Hello", read.mSubject);
        assertEquals("Bob <bob@example.com>", read.mFrom);
        EmailContent$Body body = EmailContent$Body.restoreBodyWithMessageId(mContext, message.mId);
        assertEquals("Hi there", body.mTextContent);
        assertEquals("<p>Hi there</p>", body.mHtmlContent);
        EmailContent$Attachment[] attachments =
                EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext, message.mId);
        assertEquals(1, attachments.length);
        assertEquals("a.txt", attachments[0].mFileName);
        assertEquals(attachment.mId, attachments[0].mId);
        Mailbox box = Mailbox.restoreMailboxWithId(mContext, inbox.mId);
        assertEquals(1, box.mMessageCount);
        assertEquals(1, box.mUnreadCount);

        notifier.mUris.clear();
        ContentValues cv = new ContentValues();
        cv.put("flagRead", 1);
        read.update(mContext, cv);
        assertFalse(notifier.mUris.isEmpty());
        assertTrue(EmailContent$Message.restoreMessageWithId(mContext, message.mId).mFlagRead);
        assertEquals(0, Mailbox.restoreMailboxWithId(mContext, inbox.mId).mUnreadCount);

        // Deleting the message takes its attachments and its body
        read.delete(mContext);
        assertNull(EmailContent$Message.restoreMessageWithId(mContext, message.mId));
        assertNull(EmailContent$Attachment.findById(mContext, attachment.mId));
        assertNull(EmailContent$Body.restoreBodyWithMessageId(mContext, message.mId));
        assertEquals(0, EmailContent.count(mContext, EmailContent$Body.CONTENT_URI));
    }

    /**
     * A mail whose whole text is the path of one of the app's own files shows that path; a large
     * body kept in a file of the cache folder still shows that file's text.
     */
    @Test
    public void bodyTextThatNamesAnAppFileIsShownAsWritten() throws Exception {
        EmailContent$Message message = new EmailContent$Message();
        message.mAccountKey = 1;
        message.mMailboxKey = mailbox(1, Mailbox.TYPE_INBOX).mId;
        String database = mContext.getDatabasePath(EmailProvider.DATABASE_NAME).getPath();
        message.mText = database;
        message.save(mContext);
        assertTrue(new File(database).isFile());
        assertEquals(database,
                EmailContent$Body.restoreBodyWithMessageId(mContext, message.mId).mTextContent);

        File large = File.createTempFile("text", null, mContext.getCacheDir());
        Files.write(large.toPath(), "A long letter".getBytes(StandardCharsets.UTF_8));
        ContentValues cv = new ContentValues();
        cv.put("textContent", large.getPath());
        EmailContent$Body.updateBodyWithMessageId(mContext, message.mId, cv);
        assertEquals("A long letter",
                EmailContent$Body.restoreBodyWithMessageId(mContext, message.mId).mTextContent);
    }

    private Mailbox mailbox(long accountKey, int type) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountKey;
        mailbox.mType = type;
        mailbox.save(mContext);
        return mailbox;
    }

    private void message(Mailbox mailbox, String threadTopic, String subject, long timeStamp) {
        EmailContent$Message message = new EmailContent$Message();
        message.mSubject = subject;
        message.mTimeStamp = timeStamp;
        message.mAccountKey = mailbox.mAccountKey;
        message.mMailboxKey = mailbox.mId;
        message.mThreadTopic = threadTopic;
        message.save(mContext);
    }

    private Cursor list(Uri uri, String[] projection, long accountId, long mailboxId,
            String sortOrder) {
        return mContext.getContentResolver().query(uri, projection,
                EmailContent$Message.buildMessageListSelection(mContext, accountId, mailboxId),
                EmailContent$Message.buildMessageListSelectionArgs(mContext, accountId, mailboxId),
                sortOrder);
    }

    @Test
    public void messageListSelectsAMailboxOrTheCombinedInboxAndGroupsByThread() {
        Mailbox inbox = mailbox(1, Mailbox.TYPE_INBOX);
        Mailbox otherInbox = mailbox(2, Mailbox.TYPE_INBOX);
        Mailbox sent = mailbox(1, Mailbox.TYPE_SENT);
        message(inbox, "Lunch", "old", 1);
        message(inbox, "Lunch", "new", 3);
        message(inbox, "Report", "", 2);
        message(otherInbox, "Lunch", "", 4);
        message(sent, "Lunch", "", 5);

        String[] ids = EmailContent.ID_PROJECTION;
        assertEquals(3, list(EmailContent$Message.CONTENT_URI, ids, 1, inbox.mId, null).getCount());
        assertEquals(4, list(EmailContent$Message.CONTENT_URI, ids,
                Account.ACCOUNT_ID_COMBINED_VIEW, -2L, null).getCount());
        assertEquals(3, list(EmailContent$Message.CONTENT_URI, ids, 1, -2L, null).getCount());

        Cursor groups = list(EmailContent$Message.buildGroupedUri(
                EmailContent$Message.THREAD_GROUP_CONTENT_URI, 0),
                new String[] {"threadTopic", "COUNT(_id)", "subject"}, 1, inbox.mId, "threadTopic");
        assertEquals(2, groups.getCount());
        groups.moveToFirst();
        assertEquals("Lunch", groups.getString(0));
        assertEquals(2, groups.getInt(1));
        // The row shows the message the list, newest first, shows first
        assertEquals("new", groups.getString(2));
        groups.moveToNext();
        assertEquals("Report", groups.getString(0));
        assertEquals(1, groups.getInt(1));
    }
}
