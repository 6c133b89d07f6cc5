package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.OutOfOfficeFragment;

import com.android.email.mail.Store;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;

import activesync.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Arrays;

/**
 * An Exchange account against the ActiveSync stand-in on loopback: the settings check, folder
 * and mail sync both ways, sending, fetching a truncated message, out of office.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    ActiveSyncServer mServer;
    Context mContext;
    Controller mController;
    final ControllerTest.Results mResults = new ControllerTest.Results();

    @Before
    public void setUp() throws Exception {
        mServer = new ActiveSyncServer("me", "secret", "me@example.test");
        mServer.start();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        ControllerTest.resetSingleton(Controller.class);
        mController = Controller.getInstance(mContext);
        mController.addResultCallback(mResults);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** An account being set up, its incoming server the stand-in; checked as setup checks it. */
    Account newAccount(String password) throws Exception {
        Account account = new Account();
        account.mDisplayName = "Work";
        account.mEmailAddress = "me@example.test";
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv,
                "eas://me:" + password + "@127.0.0.1:" + mServer.getPort());
        Store.getStore(account, mContext).getStoreInfo();
        return account;
    }

    long syncInbox(Account account) throws Exception {
        mController.updateMailboxList(account.mId);
        assertNull(mResults.await("list"));
        long inbox = Mailbox.findMailboxOfType(mContext, account.mId, 0);
        sync(account, inbox);
        return inbox;
    }

    void sync(Account account, long mailboxId) throws Exception {
        mController.updateMailbox(account.mId, mailboxId, true);
        assertNull(mResults.await("sync"));
    }

    long findMessage(long mailboxId, String subject) {
        long[] ids = EmailContent.getIds(mContext, EmailContent$Message.CONTENT_URI,
                "mailboxKey=? AND subject=?", new String[] { Long.toString(mailboxId), subject }, "_id");
        return ids.length == 0 ? -1 : ids[0];
    }

    @Test
    public void settingsCheckAgreesOnVersionAndRefusesAWrongPassword() throws Exception {
        assertEquals("14.1", newAccount("secret").mProtocolVersion);
        try {
            newAccount("wrong");
            assertTrue("a wrong password passed", false);
        } catch (MessagingException e) {
            assertEquals(5, e.getExceptionType());
        }
    }

    @Test
    public void mailSyncsBothWays() throws Exception {
        ActiveSyncServer.Folder serverInbox = mServer.folderOfType(2);
        ActiveSyncServer.Item kept = mServer.addMail(serverInbox, "You <you@example.test>", "Lunch", "At noon?");
        ActiveSyncServer.Item gone = mServer.addMail(serverInbox, "you@example.test", "Old news", "Never mind");
        Account account = newAccount("secret");
        account.save(mContext);
        long inbox = syncInbox(account);
        long lunch = findMessage(inbox, "Lunch");
        assertTrue(lunch != -1);
        assertTrue(findMessage(inbox, "Old news") != -1);
        assertNotNull(Mailbox.restoreMailboxOfType(mContext, account.mId, 5));

        // Read and flag here, a delete (to the Trash) here; a new mail and a change there
        mController.setMessageRead(lunch, true);
        mController.setMessagesFlagged(new long[] { lunch }, true);
        mController.deleteMessage(findMessage(inbox, "Old news"));
        ActiveSyncServer.Item later = mServer.addMail(serverInbox, "you@example.test", "Later", "Tea?");
        later.read = true;
        sync(account, inbox);

        assertTrue(kept.read);
        assertTrue(kept.flagged);
        assertEquals(mServer.folderOfType(4).id, mServer.items(mServer.folderOfType(4)).get(0).folderId);
        assertEquals("Old news", mServer.items(mServer.folderOfType(4)).get(0).fields.get(148));
        assertTrue(EmailContent$Message.restoreMessageWithId(mContext, findMessage(inbox, "Later")).mFlagRead);
        assertFalse(mServer.items(serverInbox).contains(gone));

        // Marked unread on the server by another client
        kept.read = false;
        mServer.changed(kept);
        sync(account, inbox);
        assertFalse(EmailContent$Message.restoreMessageWithId(mContext, lunch).mFlagRead);
    }

    @Test
    public void sendGoesThroughSendMailAndReplyToServerMessage() throws Exception {
        mServer.addMail(mServer.folderOfType(2), "you@example.test", "Plans", "Shall we?");
        Account account = newAccount("secret");
        account.save(mContext);
        long inbox = syncInbox(account);
        EmailContent$Message reply = new EmailContent$Message();
        reply.mAccountKey = account.mId;
        reply.mTo = "you@example.test";
        reply.mSubject = "Re: Plans";
        reply.mText = "Yes";
        mController.saveToMailbox(reply, 3);
        mController.sendMessage(reply);
        assertNull(mResults.await("send"));

        assertEquals("Re: Plans", mServer.sent.get(0).getSubject());
        assertEquals("Re: Plans", mServer.items(mServer.folderOfType(5)).get(0).fields.get(148));
        assertTrue(findMessage(Mailbox.findMailboxOfType(mContext, account.mId, 5), "Re: Plans") != -1);
    }

    @Test
    public void truncatedMessageLoadsInFullWithItsAttachment() throws Exception {
        char[] text = new char[8000];
        Arrays.fill(text, 'x');
        ActiveSyncServer.Item big = mServer.addMail(mServer.folderOfType(2), "you@example.test", "Report", new String(text));
        mServer.addAttachment(big, "figures.txt", "text/plain", "1,2,3".getBytes("UTF-8"));
        Account account = newAccount("secret");
        account.save(mContext);
        long id = findMessage(syncInbox(account), "Report");
        EmailContent$Message partial = EmailContent$Message.restoreMessageWithId(mContext, id);
        assertEquals(EmailContent$Message.FLAG_LOADED_PARTIAL, partial.mFlagLoaded);

        mController.downloadFullMessage(id);
        assertNull(mResults.await("fetch"));
        assertEquals(8000, EmailContent$Body.restoreBodyWithMessageId(mContext, id).mTextContent.length());
        assertEquals(EmailContent$Message.FLAG_LOADED_COMPLETE,
                EmailContent$Message.restoreMessageWithId(mContext, id).mFlagLoaded);

        EmailContent$Attachment att = EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext, id)[0];
        assertEquals("figures.txt", att.mFileName);
        mController.loadAttachment(att.mId, id, account.mId);
        assertNull(mResults.await("attachment"));
        att = EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext, id)[0];
        InputStream in = mContext.getContentResolver().openInputStream(android.net.Uri.parse(att.mContentUri));
        assertEquals("1,2,3", new String(in.readAllBytes(), "UTF-8"));
        in.close();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void outOfOfficeLoadsFromTheServerAndAppliesChanges() throws Exception {
        mServer.oofState = 2;
        mServer.oofStart = "2030-01-02T09:00:00.000Z";
        mServer.oofEnd = "2030-01-09T17:00:00.000Z";
        mServer.oofReply = "Away";
        Account account = newAccount("secret");
        account.save(mContext);

        // Account settings (both panes on a tablet), then its Out of office section
        AccountSettings screen = Robolectric.buildActivity(AccountSettings.class,
                AccountSettings.createAccountSettingsIntent(mContext, account.mId, null)).setup().get();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) list.getItemAtPosition(i);
            if (header.id == R.id.account_settings_out_of_office_header) {
                screen.onHeaderClick(header, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Fragment oof = null;
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            oof = f instanceof OutOfOfficeFragment ? f : oof;
        }
        CheckBoxPreference enable = (CheckBoxPreference) ((OutOfOfficeFragment) oof).findPreference("set_switch");
        EditTextPreference message = (EditTextPreference) ((OutOfOfficeFragment) oof).findPreference("set_message");
        for (int i = 0; i < 300 && !enable.isChecked(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(enable.isChecked());
        assertEquals("Away", message.getText());
        assertEquals(2, Account.restoreAccountWithId(mContext, account.mId).getOofState());

        message.setText("Back on the 10th");
        oof.getView().findViewById(R.id.apply_btn).performClick();
        for (int i = 0; i < 300 && "Away".equals(mServer.oofReply); i++) {
            Thread.sleep(10);
        }
        assertEquals("Back on the 10th", mServer.oofReply);
        assertEquals(2, mServer.oofState);
        assertEquals("2030-01-02T09:00:00Z", mServer.oofStart.replace(".000", ""));
    }
}
