/*
 * Runs an Exchange account end to end against an ActiveSync server started on loopback for each
 * test, going through the Controller singleton, the email content provider and the Exchange sync
 * services. Each test seeds the server, builds the account with newAccount (the same store check
 * setup runs) and saves it. It then starts list or mailbox syncs through the Controller and blocks
 * on mResults.await for the named callback before reading provider rows or the server's items.
 * Server items are changed directly through their fields, and those changes come back on the next
 * sync. The server, the provider registration, the Controller singleton and the Binder calling
 * identity are all rebuilt or reset around every test.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.android.email.activity.MessageViewFragmentBase2$MeetingResponder;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.OutOfOfficeFragment;

import com.android.email.mail.Store;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;

import com.android.exchange.ExchangeService;
import com.android.exchange.TaskSyncAdapterService;
import com.teltario.contract.TaskContract$TaskInfo;

import activesync.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * An Exchange account against the ActiveSync stand-in on loopback: the settings check, folder
 * and mail sync both ways, sending, fetching a truncated message, out of office.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    ActiveSyncServer mServer;
    Context mContext;
    Controller mController;
    /**
     * Collects the Controller's callbacks; the tests treat a null from await(name) as that
     * operation finishing without error and a non-null one as a failure, as the policy test shows.
     */
    final ControllerTest.Results mResults = new ControllerTest.Results();

    @Before
    public void setUp() throws Exception {
        // The server accepts only this user and password; newAccount splices its argument into the
        // URI, so any other password is refused at login.
        mServer = new ActiveSyncServer("me", "secret", "me@example.test");
        // Started before any account exists, because newAccount reads the port it bound.
        mServer.start();
        // Registers a fresh EmailProvider, so account, mailbox and message rows from one test
        // never reach another.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a new Controller for this test's context
        // rather than reusing one from an earlier test.
        ControllerTest.resetSingleton(Controller.class);
        mController = Controller.getInstance(mContext);
        // Registered once here; every helper below waits on this same collector.
        mController.addResultCallback(mResults);
    }

    @After
    public void tearDown() {
        // Restores the calling identity that the task test sets to the system uid, so later tests
        // run under the default one.
        ShadowBinder.reset();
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
        // Performs the settings check: on success it fills mProtocolVersion (the first test
        // expects "14.1"), and on a refused login it throws MessagingException.
        Store.getStore(account, mContext).getStoreInfo();
        // Returned unsaved; callers save it, which gives it the mId every helper below needs.
        return account;
    }

    long syncInbox(Account account) throws Exception {
        // The folder list must come first, because the type 0 mailbox row exists only after it;
        // before that, findMailboxOfType returns -1, as the policy test shows for a held account.
        mController.updateMailboxList(account.mId);
        assertNull(mResults.await("list"));
        long inbox = Mailbox.findMailboxOfType(mContext, account.mId, 0);
        sync(account, inbox);
        return inbox;
    }

    void sync(Account account, long mailboxId) throws Exception {
        mController.updateMailbox(account.mId, mailboxId, true);
        // Blocks until the "sync" callback, so the rows the tests read next already reflect this
        // sync.
        assertNull(mResults.await("sync"));
    }

    long findMessage(long mailboxId, String subject) {
        // Sorted by _id, so when several messages share a subject the earliest is taken; -1 means
        // none matched.
        long[] ids = EmailContent.getIds(mContext, EmailContent$Message.CONTENT_URI,
                "mailboxKey=? AND subject=?", new String[] { Long.toString(mailboxId), subject }, "_id");
        return ids.length == 0 ? -1 : ids[0];
    }

    @Test
    public void settingsCheckAgreesOnVersionAndRefusesAWrongPassword() throws Exception {
        assertEquals("14.1", newAccount("secret").mProtocolVersion);
        try {
            newAccount("wrong");
            // Reached only if the wrong password got through the check.
            assertTrue("a wrong password passed", false);
        } catch (MessagingException e) {
            // A refused login comes back as exception type 5.
            assertEquals(5, e.getExceptionType());
        }
    }

    @Test
    public void mailSyncsBothWays() throws Exception {
        ActiveSyncServer.Folder serverInbox = mServer.folderOfType(2);
        // Three mails; "Re: Lunch" shares a thread topic with "Lunch", which the grouped query
        // below relies on.
        ActiveSyncServer.Item kept = mServer.addMail(serverInbox, "You <you@example.test>", "Lunch", "At noon?");
        ActiveSyncServer.Item gone = mServer.addMail(serverInbox, "you@example.test", "Old news", "Never mind");
        mServer.addMail(serverInbox, "you@example.test", "Re: Lunch", "Sure");
        Account account = newAccount("secret");
        account.save(mContext);
        long inbox = syncInbox(account);
        long lunch = findMessage(inbox, "Lunch");
        assertTrue(lunch != -1);
        assertTrue(findMessage(inbox, "Old news") != -1);
        // The conversation list: "Lunch" and its reply one row, "Old news" another
        Cursor groups = mContext.getContentResolver().query(EmailContent$Message.buildGroupedUri(
                EmailContent$Message.THREAD_GROUP_CONTENT_URI, 0), new String[] { "threadTopic", "COUNT(_id)" },
                EmailContent$Message.buildMessageListSelection(mContext, account.mId, inbox),
                EmailContent$Message.buildMessageListSelectionArgs(mContext, account.mId, inbox), "threadTopic");
        assertEquals(2, groups.getCount());
        // Rows are sorted by threadTopic, so "Lunch" (with its reply, count 2) comes before "Old
        // news" (count 1).
        groups.moveToFirst();
        assertEquals("Lunch 2", groups.getString(0) + " " + groups.getInt(1));
        groups.moveToNext();
        assertEquals("Old news 1", groups.getString(0) + " " + groups.getInt(1));
        groups.close();
        // The first sync also creates the type 5 mailbox, where the send test later finds its sent
        // copy.
        assertNotNull(Mailbox.restoreMailboxOfType(mContext, account.mId, 5));

        // Read and flag here, a delete (to the Trash) here; a new mail and a change there
        mController.setMessageRead(lunch, true);
        mController.setMessagesFlagged(new long[] { lunch }, true);
        // Deleted on the client only; the next sync has the server move the item into its type 4
        // folder.
        mController.deleteMessage(findMessage(inbox, "Old news"));
        ActiveSyncServer.Item later = mServer.addMail(serverInbox, "you@example.test", "Later", "Tea?");
        // Set on the server before the sync, so the client's first copy of "Later" must already
        // arrive read.
        later.read = true;
        sync(account, inbox);

        assertTrue(kept.read);
        assertTrue(kept.flagged);
        // The first item in the type 4 folder now has that folder's id, so the deleted mail was
        // moved there.
        assertEquals(mServer.folderOfType(4).id, mServer.items(mServer.folderOfType(4)).get(0).folderId);
        // The moved item carries the deleted mail's subject under field 148.
        assertEquals("Old news", mServer.items(mServer.folderOfType(4)).get(0).fields.get(148));
        assertTrue(EmailContent$Message.restoreMessageWithId(mContext, findMessage(inbox, "Later")).mFlagRead);
        // The moved item no longer appears among the inbox's items.
        assertFalse(mServer.items(serverInbox).contains(gone));

        // Marked unread on the server by another client
        kept.read = false;
        // Besides editing the field, the item is marked changed so the next sync reports it to the
        // client.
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
        // Saved into the type 3 mailbox first, so the message has a row and an id before
        // sendMessage works on it.
        mController.saveToMailbox(reply, 3);
        mController.sendMessage(reply);
        assertNull(mResults.await("send"));

        // The server received it through SendMail and filed a copy in its type 5 folder, while the
        // client keeps its own copy in its type 5 mailbox.
        assertEquals("Re: Plans", mServer.sent.get(0).getSubject());
        assertEquals("Re: Plans", mServer.items(mServer.folderOfType(5)).get(0).fields.get(148));
        assertTrue(findMessage(Mailbox.findMailboxOfType(mContext, account.mId, 5), "Re: Plans") != -1);
    }

    @Test
    public void truncatedMessageLoadsInFullWithItsAttachment() throws Exception {
        // An 8000-character body, which the first sync brings down only in part, as the
        // FLAG_LOADED_PARTIAL assertion checks.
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
        // After the full fetch the stored body has all 8000 characters again.
        assertEquals(8000, EmailContent$Body.restoreBodyWithMessageId(mContext, id).mTextContent.length());
        assertEquals(EmailContent$Message.FLAG_LOADED_COMPLETE,
                EmailContent$Message.restoreMessageWithId(mContext, id).mFlagLoaded);

        EmailContent$Attachment att = EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext, id)[0];
        assertEquals("figures.txt", att.mFileName);
        mController.loadAttachment(att.mId, id, account.mId);
        assertNull(mResults.await("attachment"));
        // Restored again, because loading writes mContentUri to the stored row and the object read
        // earlier does not have it.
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
        // Finds the header by id rather than by position, so the order of settings sections does
        // not matter.
        for (int i = 0; i < list.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) list.getItemAtPosition(i);
            if (header.id == R.id.account_settings_out_of_office_header) {
                screen.onHeaderClick(header, i);
            }
        }
        // Runs the main-thread work that the header click queued, so the fragment is added before
        // the search below.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment oof = null;
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            // Keeps the last OutOfOfficeFragment found; it stays null if none was added.
            oof = f instanceof OutOfOfficeFragment ? f : oof;
        }
        CheckBoxPreference enable = (CheckBoxPreference) ((OutOfOfficeFragment) oof).findPreference("set_switch");
        EditTextPreference message = (EditTextPreference) ((OutOfOfficeFragment) oof).findPreference("set_message");
        // The settings arrive asynchronously: polls up to 300 times, 10 ms apart (about 3 s),
        // idling the main looper each round so the posted result reaches the checkbox.
        for (int i = 0; i < 300 && !enable.isChecked(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(enable.isChecked());
        assertEquals("Away", message.getText());
        // Loading also writes the server's state onto the account row.
        assertEquals(2, Account.restoreAccountWithId(mContext, account.mId).getOofState());

        message.setText("Back on the 10th");
        oof.getView().findViewById(R.id.apply_btn).performClick();
        // Waits only for the server's reply text to change, up to about 3 s; the click alone
        // starts the request, so the looper is not idled here.
        for (int i = 0; i < 300 && "Away".equals(mServer.oofReply); i++) {
            Thread.sleep(10);
        }
        assertEquals("Back on the 10th", mServer.oofReply);
        assertEquals(2, mServer.oofState);
        // The start time written back equals the seeded one apart from its milliseconds, so
        // applying a new message kept the period.
        assertEquals("2030-01-02T09:00:00Z", mServer.oofStart.replace(".000", ""));
    }

    /** The title and description of the task app's task with the server id, once it is there. */
    String[] awaitTask(String syncId, String title) throws Exception {
        // Polls up to 1000 times, 10 ms apart (about 10 s), and returns null on timeout, which
        // makes the caller's task[1] fail.
        for (int i = 0; i < 1000; i++) {
            Cursor c = mContext.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                    new String[] { "title", "description" }, "sync_id=?", new String[] { syncId }, null);
            try {
                // Matches only once the title is the expected one and the description is
                // non-empty, because the description arrives after the task row is created.
                if (c.moveToFirst() && title.equals(c.getString(0)) && c.getString(1) != null && c.getString(1).length() > 0) {
                    return new String[] { c.getString(0), c.getString(1) };
                }
            } finally {
                c.close();
            }
            Thread.sleep(10);
        }
        return null;
    }

    Intent nextStartedExchangeService() {
        Intent started;
        // Skips other started services until an ExchangeService intent appears; if none is left,
        // getNextStartedService returns null and the loop throws.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(ExchangeService.class.getName()));
        return started;
    }

    @Test
    public void tasksSyncWithTheTaskAppBothWays() throws Exception {
        // A device with the task app (its provider), whose permissions the app holds
        AppLauncher.installTaskApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_TASK", "android.permission.WRITE_TASK");
        HashMap<Integer, String> fields = new HashMap<Integer, String>();
        // Sets field 590 to "2" on the seeded task item.
        fields.put(590, "2");
        ActiveSyncServer.Item rent = mServer.addTask("Pay rent", "Before noon", fields);
        Account account = newAccount("secret");
        account.save(mContext);
        mController.updateMailboxList(account.mId);
        assertNull(mResults.await("list"));

        // The new tasks folder starts the Exchange service; the system runs it
        ServiceController<ExchangeService> exchange = Robolectric.buildService(ExchangeService.class,
                nextStartedExchangeService()).create().startCommand(0, 1);
        // The body came apart, through ItemOperations
        String[] task = awaitTask(rent.serverId, "Pay rent");
        assertEquals("Before noon", task[1]);

        // Edited in the task app; the sync manager runs the task sync adapter
        ContentValues cv = new ContentValues();
        cv.put("title", "Pay the rent");
        // dirty=1 marks the edit as a local change for the adapter to upload.
        cv.put("dirty", 1);
        mContext.getContentResolver().update(TaskContract$TaskInfo.CONTENT_URI, cv, "sync_id=?",
                new String[] { rent.serverId });
        // The sync manager calls as the system, asking for an upload sync as for any local change
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Bundle upload = new Bundle();
        upload.putBoolean("upload", true);
        TaskSyncAdapterService adapterService = Robolectric.buildService(TaskSyncAdapterService.class).create().get();
        ISyncAdapter.Stub.asInterface(adapterService.onBind(new Intent("android.content.SyncAdapter")))
                .startSync(new ISyncContext.Stub() {
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult result) {
                    }
                }, "com.teltario.task", new android.accounts.Account("me@example.test", "com.teltario.email"), upload);
        // Field 608 holds the title on the server item; polls up to about 10 s, idling the looper
        // so posted work can run.
        for (int i = 0; i < 1000 && !"Pay the rent".equals(rent.fields.get(608)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Pay the rent", rent.fields.get(608));
        // Destroyed first, so the check below sees a fresh start request from updateServices.
        exchange.destroy();
        // The app's services, as the app starts them again, include it
        Email.updateServices(mContext);
        // Passes only if updateServices starts ExchangeService again.
        nextStartedExchangeService();
    }

    @Test
    public void meetingAnswerFromTheMessageViewReachesTheServer() throws Exception {
        // The meeting starts one day from now and lasts an hour.
        long start = System.currentTimeMillis() + 24 * 3600 * 1000L;
        ActiveSyncServer.Item invite = mServer.addMeetingRequest("boss@example.test", "Review",
                start, start + 3600 * 1000L, "uid-1");
        Account account = newAccount("secret");
        account.save(mContext);
        long id = findMessage(syncInbox(account), "Review");
        EmailContent$Message message = EmailContent$Message.restoreMessageWithId(mContext, id);
        // The synced message has flag bit 4 set, and its packed meeting info carries the request's
        // UID.
        assertEquals(4, message.mFlags & 4);
        assertEquals("uid-1", new PackedString(message.mMeetingInfo).get("UID"));

        // The message view sends an answer for an Exchange account: tentative (its 3)
        assertFalse(new MessageViewFragmentBase2$MeetingResponder(mContext, account.mId).isLocalOnly());
        // Answer 3 sent from the client is recorded on the server as 2; the loop waits up to about
        // 5 s while the server still holds 0.
        mController.sendMeetingResponse(id, 3, true);
        for (int i = 0; i < 500 && invite.meetingResponse == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, invite.meetingResponse);
    }

    @Test
    public void policyHoldsTheAccountUntilTheDeviceMeetsIt() throws Exception {
        // A new SecurityPolicy singleton, so device-admin state from other tests is not reused.
        ControllerTest.resetSingleton(SecurityPolicy.class);
        mServer.requirePolicy = true;
        Account account = newAccount("secret");
        account.save(mContext);
        mController.updateMailboxList(account.mId);
        // The list sync fails while the policy is unmet: the account is put on hold, its policy is
        // stored with minimum password length 4, and no type 0 mailbox is created.
        assertNotNull(mResults.await("list"));
        Account held = Account.restoreAccountWithId(mContext, account.mId);
        assertEquals(Account.FLAGS_SECURITY_HOLD, held.mFlags & Account.FLAGS_SECURITY_HOLD);
        assertEquals(4, Policy.restorePolicyWithId(mContext, held.mPolicyKey).mPasswordMinLength);
        assertEquals(-1, Mailbox.findMailboxOfType(mContext, account.mId, 0));

        // The user makes the app device administrator; no admin's rule refuses the device, but
        // it has no screen lock yet, so the account stays on hold
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager)
                mContext.getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setActiveAdmin(new ComponentName(mContext, SecurityPolicy$PolicyAdmin.class));
        // A sufficient password alone does not release the hold while the keyguard reports the
        // device as not secure.
        dpm.setActivePasswordSufficient(true);
        mController.updateMailboxList(account.mId);
        assertNotNull(mResults.await("list"));
        assertEquals(Account.FLAGS_SECURITY_HOLD, Account.restoreAccountWithId(mContext,
                account.mId).mFlags & Account.FLAGS_SECURITY_HOLD);

        // With a screen lock that meets the policy, the account syncs
        shadowOf((KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE))
                .setIsDeviceSecure(true);
        mController.updateMailboxList(account.mId);
        // With both conditions met, the list sync succeeds, the hold flag clears and the type 0
        // mailbox appears.
        assertNull(mResults.await("list"));
        assertEquals(0, Account.restoreAccountWithId(mContext, account.mId).mFlags & Account.FLAGS_SECURITY_HOLD);
        assertTrue(Mailbox.findMailboxOfType(mContext, account.mId, 0) != -1);
    }

    @Test
    public void syncWindowFollowsTheAccountAndTheMailbox() throws Exception {
        ActiveSyncServer.Item old = mServer.addMail(mServer.folderOfType(2), "you@example.test", "Last week", "");
        // Moved ten days back, outside the account's lookback but inside the mailbox's, which the
        // two syncs below tell apart.
        old.date -= 10 * 24 * 3600 * 1000L;
        mServer.addMail(mServer.folderOfType(2), "you@example.test", "Today", "");
        Account account = newAccount("secret");
        account.mSyncLookback = 3;                  // a week
        account.save(mContext);
        long inbox = syncInbox(account);
        assertTrue(findMessage(inbox, "Today") != -1);
        assertEquals(-1, findMessage(inbox, "Last week"));

        ContentValues cv = new ContentValues();
        cv.put("syncLookback", 5);                  // the inbox keeps a month
        // The mailbox's own syncLookback takes effect on the next sync in place of the account's,
        // so the older mail now comes down.
        EmailContent.update(mContext, Mailbox.CONTENT_URI, inbox, cv);
        sync(account, inbox);
        assertTrue(findMessage(inbox, "Last week") != -1);
    }

    @Test
    public void aSecondTasksFolderGetsItsOwnMailbox() throws Exception {
        // Adds a second folder of type 15 next to the one the server already has.
        mServer.addFolder("Errands", 15);           // a tasks folder the user made
        Account account = newAccount("secret");
        account.save(mContext);
        mController.updateMailboxList(account.mId);
        assertNull(mResults.await("list"));
        for (String name : new String[] { "Tasks", "Errands" }) {
            // Each name must map to exactly one mailbox of type 67, so the second folder neither
            // merges into the first nor is created twice.
            assertEquals(name, 1, EmailContent.count(mContext, Mailbox.CONTENT_URI,
                    "accountKey=? AND type=67 AND displayName=?",
                    new String[] { Long.toString(account.mId), name }));
        }
    }
}
