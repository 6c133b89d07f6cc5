package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.email.AppLauncher;
import com.android.email.DeviceContacts;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.setup.AccountSettings;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.QuickResponse;
import com.android.emailcommon.utility.Utility;
import com.android.providers.calendar.CalendarProvider;
import com.teltario.contract.TaskContract$TaskInfo;
import com.teltario.laterhandle.DoItLaterHelper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The compose screen, started as the message view starts it, sending through the Outbox to a
 * GreenMail SMTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {
    private static final int SUBJECT = 2131755221;
    private static final int BODY = 2131755222;
    static final int SEND = 2131755576;

    GreenMail mServer;
    Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp") });
        mServer.start();
        mServer.setUser("me@example.test", "me", "secret");
        mContext = MailScreensTest.freshApp();
    }

    @After
    public void tearDown() {
        MailScreensTest.settle();
        mServer.stop();
    }

    long createAccount() throws Exception {
        return createAccount("me@example.test", null);
    }

    long createAccount(String address, String signature) throws Exception {
        Account account = new Account();
        account.mSignature = signature;
        account.mDisplayName = "Me";
        account.mEmailAddress = address;
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv, "imap://me:secret@127.0.0.1:1");
        account.mHostAuthSend = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthSend,
                "smtp://me:secret@127.0.0.1:" + mServer.getSmtp().getPort());
        account.save(mContext);
        return account.mId;
    }

    long createMessage(long accountId) {
        return createMessage(accountId, "me@example.test", null);
    }

    long createMessage(long accountId, String to, String cc) {
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = accountId;
        inbox.mType = 0;
        inbox.mDisplayName = "Inbox";
        inbox.save(mContext);
        EmailContent$Message msg = new EmailContent$Message();
        msg.mAccountKey = accountId;
        msg.mMailboxKey = inbox.mId;
        msg.mFrom = "You <you@example.test>";
        msg.mTo = to;
        msg.mCc = cc;
        msg.mSubject = "Lunch";
        msg.mThreadTopic = "Lunch";
        msg.mText = "Shall we meet at noon?";
        msg.mTimeStamp = System.currentTimeMillis();
        msg.mFlagLoaded = 1;
        msg.save(mContext);
        return msg.mId;
    }

    /** Lets the background loads and saves finish and their results reach the screen. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void replyReachesTheServerWithReAndTheQuotedText() throws Exception {
        long messageId = createMessage(createAccount());
        Intent intent = new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.REPLY").putExtra("message_id", messageId);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        settle();
        assertEquals("Re: Lunch", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        ((EditText) compose.findViewById(BODY)).setText("Yes, noon is fine.");

        compose.onOptionsItemSelected(new RoboMenuItem(SEND));
        for (int i = 0; i < 30 && mServer.getReceivedMessages().length == 0; i++) {
            settle();
        }
        MimeMessage[] received = mServer.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Re: Lunch", received[0].getSubject());
        assertEquals("you@example.test", received[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        String body = GreenMailUtil.getBody(received[0]);
        assertTrue(body, body.contains("Yes, noon is fine."));
        assertTrue(body, body.contains("Shall we meet at noon?"));
    }

    @Test
    public void newMessageWithNoRecipientOrAMistypedOneIsRefused() throws Exception {
        long accountId = createAccount();
        Intent intent = new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        settle();
        ((EditText) compose.findViewById(SUBJECT)).setText("Hello");

        compose.onOptionsItemSelected(new RoboMenuItem(SEND));
        settle();
        assertEquals("Add at least one recipient.", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());

        // A mistyped address stays as typed once the field is left, for the user to correct.
        type(compose, R.id.compose_to, "bruno.keller(at)kelterei.test");
        type(compose, SUBJECT, "Cider");
        assertEquals("bruno.keller(at)kelterei.test, ",
                ((EditText) compose.findViewById(R.id.compose_to)).getText().toString());
        compose.onOptionsItemSelected(new RoboMenuItem(SEND));
        settle();
        assertEquals("An address is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mServer.getReceivedMessages().length);
    }

    /** Starts the compose screen with the intent, as the system starts it for its caller. */
    MessageCompose compose(Intent intent) throws Exception {
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        settle();
        return compose;
    }

    /** Presses Send and waits for the mail on the server (one copy a recipient). */
    MimeMessage sendAndReceive(MessageCompose compose) throws Exception {
        compose.onOptionsItemSelected(new RoboMenuItem(SEND));
        for (int i = 0; i < 30 && mServer.getReceivedMessages().length == 0; i++) {
            settle();
        }
        assertTrue(mServer.getReceivedMessages().length > 0);
        return mServer.getReceivedMessages()[0];
    }

    static String recipients(MimeMessage message) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (jakarta.mail.Address a : message.getAllRecipients()) {
            list.add(((jakarta.mail.internet.InternetAddress) a).getAddress());
        }
        java.util.Collections.sort(list);
        return list.toString();
    }

    /** Types into a field; what was typed into a recipient field becomes a chip on leaving it. */
    void type(MessageCompose compose, int field, String text) {
        compose.findViewById(field).requestFocus();
        ((EditText) compose.findViewById(field)).setText(text);
    }

    /** Saves the file as an attachment of the message. */
    void attach(long accountId, long messageId, File file, String mimeType) {
        EmailContent$Attachment att = new EmailContent$Attachment();
        att.mMessageKey = messageId;
        att.mAccountKey = accountId;
        att.mFileName = file.getName();
        att.mMimeType = mimeType;
        att.mSize = file.length();
        att.mContentUri = Uri.fromFile(file).toString();
        att.save(mContext);
    }

    @Test
    public void forwardSendsFwdWithTheOriginalsAttachment() throws Exception {
        long accountId = createAccount();
        long messageId = createMessage(accountId);
        File file = new File(mContext.getCacheDir(), "menu.txt");
        java.nio.file.Files.write(file.toPath(), "Soup, bread".getBytes());
        attach(accountId, messageId, file, "text/plain");

        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.FORWARD").putExtra("message_id", messageId));
        assertEquals("Fwd: Lunch", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        type(compose, R.id.compose_to, "friend@example.test");
        type(compose, BODY, "See below.");
        MimeMessage sent = sendAndReceive(compose);
        assertEquals("[friend@example.test]", recipients(sent));
        String raw = GreenMailUtil.getWholeMessage(sent);
        assertTrue(raw, raw.contains("menu.txt"));
        assertTrue(raw, raw.contains("Shall we meet at noon?"));
    }

    @Test
    public void forwardKeepsTheOriginalsAttachmentsWithinTheSizeLimit() throws Exception {
        long accountId = createAccount();
        long messageId = createMessage(accountId);
        for (String name : new String[] {"one.pdf", "two.pdf"}) {
            attach(accountId, messageId, file(name, 6 * 1024 * 1024), "application/pdf");
        }

        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.FORWARD").putExtra("message_id", messageId));
        assertEquals(1, compose.mAttachments.size());
    }

    @Test
    public void replyAllAddressesTheOriginalsToAndCcButNotTheUser() throws Exception {
        long messageId = createMessage(createAccount(), "me@example.test, Ann <ann@example.test>",
                "bob@example.test");
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.REPLY_ALL").putExtra("message_id", messageId));
        MimeMessage sent = sendAndReceive(compose);
        assertEquals("[ann@example.test, bob@example.test, you@example.test]", recipients(sent));
    }

    @Test
    public void newMessageStartsWithTheAccountsSignature() throws Exception {
        createAccount("first@example.test", "-- First");
        long second = createAccount("second@example.test", "-- Second");
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class));
        assertTrue(((EditText) compose.findViewById(BODY)).getText().toString().contains("-- First"));
        compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", second));
        assertTrue(((EditText) compose.findViewById(BODY)).getText().toString().contains("-- Second"));
        type(compose, R.id.compose_to, "friend@example.test");
        assertEquals("second@example.test",
                ((jakarta.mail.internet.InternetAddress) sendAndReceive(compose).getFrom()[0]).getAddress());
    }

    @Test
    public void withNoAccountComposeGoesToTheStart() throws Exception {
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class));
        assertTrue(compose.isFinishing());
        assertEquals(Welcome.class.getName(),
                shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedDraftOpensAgainAndDiscardDeletesIt() throws Exception {
        long accountId = createAccount();
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId));
        type(compose, R.id.compose_to, "friend@example.test");
        type(compose, SUBJECT, "Plans");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_save));
        settle();
        assertEquals("Draft saved.", ShadowToast.getTextOfLatestToast());
        long drafts = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_DRAFTS);
        Long draftId = Utility.queryLong(mContext, EmailContent$Message.CONTENT_URI, new String[] {"_id"},
                "mailboxKey=?", new String[] {Long.toString(drafts)}, null, 0);
        assertNotNull(draftId);

        compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.EDIT_DRAFT").putExtra("message_id", draftId));
        assertEquals("Plans", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        assertEquals("[friend@example.test]", compose.mToAddresses.toString().replaceAll("[^\\[\\]@.a-z]", ""));
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_discard));
        settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Message discarded.", ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isFinishing());
        assertNull(EmailContent$Message.restoreMessageWithId(mContext, draftId));
    }

    @Test
    public void mailtoFromAnotherAppFillsTheFields() throws Exception {
        createAccount();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                "mailto:ann@example.test?cc=bob@example.test&bcc=cy@example.test&subject=Hi%20there&body=See%20you"));
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        MessageCompose compose = compose(intent);
        assertEquals("Hi there", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        assertTrue(((EditText) compose.findViewById(BODY)).getText().toString().startsWith("See you"));
        assertEquals("cy@example.test", compose.mBccAddresses.get(0).getAddress());
        MimeMessage sent = sendAndReceive(compose);
        assertEquals("[ann@example.test, bob@example.test]", recipients(sent));
    }

    @Test
    public void sharedStreamsBecomeAttachments() throws Exception {
        createAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ArrayList<Uri> streams = new ArrayList<>();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            File file = new File(mContext.getCacheDir(), name);
            java.nio.file.Files.write(file.toPath(), name.getBytes());
            streams.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"ann@example.test"})
                .putExtra(Intent.EXTRA_TEXT, "Two files").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        MessageCompose compose = compose(intent);
        String raw = GreenMailUtil.getWholeMessage(sendAndReceive(compose));
        assertTrue(raw, raw.contains("a.txt") && raw.contains("b.txt") && raw.contains("Two files"));

        // One shared file
        intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, streams.get(0))
                .setClassName(info.activityInfo.packageName, info.activityInfo.name);
        compose = compose(intent);
        assertEquals("a.txt", compose.mAttachments.get(0).mFileName);
    }

    /** A calendar with one event organized by someone else, as the calendar sync leaves it. */
    long calendarEvent() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.test");
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long calendar = ContentUris.parseId(mContext.getContentResolver().insert(
                CalendarContract.Calendars.CONTENT_URI, values));
        values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, "Review");
        values.put(CalendarContract.Events.DESCRIPTION, "Quarterly review");
        values.put(CalendarContract.Events.ORGANIZER, "boss@example.test");
        values.put(CalendarContract.Events.DTSTART, 1800000000000L);
        values.put(CalendarContract.Events.DTEND, 1800003600000L);
        values.put(CalendarContract.Events._SYNC_ID, "ev1");
        return ContentUris.parseId(mContext.getContentResolver().insert(
                CalendarContract.Events.CONTENT_URI, values));
    }

    @Test
    public void declineEventMailsTheOrganizerAndMarksTheEventDeleted() throws Exception {
        createAccount();
        long event = calendarEvent();
        Intent intent = new Intent("com.android.email.intent.action.DECLINE_OR_CANCEL_EVENT")
                .putExtra("account_name", "me@example.test").putExtra("_id", Long.toString(event))
                .putExtra("flags", "32").putExtra("sync_data2", "uid-1");
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        MessageCompose compose = compose(intent);
        assertEquals("Review", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        assertEquals("[boss@example.test]", recipients(sendAndReceive(compose)));
        assertEquals(Long.valueOf(1), Utility.queryLong(mContext,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event),
                new String[] {CalendarContract.Events.DELETED}, null, null, null, 0));
    }

    @Test
    public void invitationFromCalendarKeepsTheEventInTheDraft() throws Exception {
        long accountId = createAccount();
        Intent intent = new Intent("com.android.email.intent.action.INVITATION_FROM_CALENDAR")
                .putExtra("title", "Review").putExtra("account_name", "me@example.test")
                .putExtra("dtstart", 1800000000000L).putExtra("dtend", 1800003600000L)
                .putExtra("rrule", "FREQ=WEEKLY").putExtra("eventLocation", "Room 1")
                .putExtra("_sync_id", "ev1").putExtra("sync_data2", "uid-1");
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        MessageCompose compose = compose(intent);
        assertEquals("Fwd:Review", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        type(compose, R.id.compose_to, "ann@example.test");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_save));
        settle();
        long drafts = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_DRAFTS);
        Long draftId = Utility.queryLong(mContext, EmailContent$Message.CONTENT_URI, new String[] {"_id"},
                "mailboxKey=?", new String[] {Long.toString(drafts)}, null, 0);
        EmailContent$Message draft = EmailContent$Message.restoreMessageWithId(mContext, draftId);
        PackedString info2 = new PackedString(draft.mMeetingInfo);
        assertEquals("ev1", info2.get("_sync_id"));
        assertEquals("FREQ=WEEKLY", info2.get("RRULE"));
        assertEquals("Room 1", info2.get("LOC"));
        assertEquals("uid-1", info2.get("sync_data2"));
    }

    @Test
    public void wearableAutoReplySendsTheWordWithoutTheUser() throws Exception {
        long messageId = createMessage(createAccount());
        MessageCompose.startWearableAutoReply(mContext, messageId, "On my way");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MessageCompose.class, started).setup();
        for (int i = 0; i < 30 && mServer.getReceivedMessages().length == 0; i++) {
            settle();
        }
        MimeMessage sent = mServer.getReceivedMessages()[0];
        assertEquals("Re: Lunch", sent.getSubject());
        assertTrue(GreenMailUtil.getBody(sent).contains("On my way"));
    }

    @Test
    public void mentionedAttachmentThatIsMissingAsksBeforeSending() throws Exception {
        AppLauncher.installDetectionService();
        long accountId = createAccount();
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId));
        type(compose, R.id.compose_to, "ann@example.test");
        type(compose, BODY, "The report is attached.");
        compose.onOptionsItemSelected(new RoboMenuItem(SEND));
        settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Attachment missing?", shadowOf(ask).getTitle().toString());
        assertEquals(0, mServer.getReceivedMessages().length);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30 && mServer.getReceivedMessages().length == 0; i++) {
            settle();
        }
        assertEquals("The report is attached.", GreenMailUtil.getBody(mServer.getReceivedMessages()[0]).trim());
    }

    /** Opens the drop-down under the action bar's title and picks the row. */
    static void pickFromTitle(MessageCompose compose, int position) throws Exception {
        compose.findViewById(R.id.compose_actionbar_title_container).performClick();
        assertTrue(compose.mActionbarDropDownPopup.isShowing());
        compose.mActionbarDropDownPopup.performItemClick(position);
        settle();
    }

    @Test
    public void senderAccountIsChosenFromTheTitle() throws Exception {
        createAccount("first@one.test", null);
        createAccount("second@two.test", null);
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class));
        pickFromTitle(compose, 1);
        type(compose, R.id.compose_to, "friend@example.test");
        assertEquals("second@two.test",
                ((jakarta.mail.internet.InternetAddress) sendAndReceive(compose).getFrom()[0]).getAddress());
    }

    @Test
    public void replySwitchesToForwardFromTheTitle() throws Exception {
        long messageId = createMessage(createAccount());
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.REPLY").putExtra("message_id", messageId));
        pickFromTitle(compose, 2);
        assertEquals("Fwd: Lunch", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        assertTrue(compose.mToAddresses.isEmpty());
        pickFromTitle(compose, 1);
        assertEquals("Re: Lunch", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        assertEquals("you@example.test", compose.mToAddresses.get(0).getAddress());
    }

    Long draftOf(long accountId) {
        long drafts = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_DRAFTS);
        return Utility.queryLong(mContext, EmailContent$Message.CONTENT_URI, new String[] {"_id"},
                "mailboxKey=?", new String[] {Long.toString(drafts)}, null, 0);
    }

    @Test
    public void backAsksToSaveOrDiscardOnlyWhenTheSettingAsks() throws Exception {
        long accountId = createAccount();
        Preferences.getInstance(mContext).setEmailActivityBackPressFlagEnabled(false);
        Intent intent = new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId);
        ActivityController<MessageCompose> controller = Robolectric.buildActivity(MessageCompose.class, intent).setup();
        settle();
        type(controller.get(), SUBJECT, "Unsent");
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // Leaving saves the draft
        controller.pause().stop().destroy();
        settle();
        assertNotNull(draftOf(accountId));
        mContext.getContentResolver().delete(EmailContent$Message.CONTENT_URI, null, null);

        Preferences.getInstance(mContext).setEmailActivityBackPressFlagEnabled(true);
        controller = Robolectric.buildActivity(MessageCompose.class, intent).setup();
        settle();
        type(controller.get(), SUBJECT, "Unsent");
        controller.get().onBackPressed();
        settle();
        assertFalse(controller.get().isFinishing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        settle();
        assertNull(draftOf(accountId));
        Preferences.getInstance(mContext).setEmailActivityBackPressFlagEnabled(false);
    }

    File file(String name, long size) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "rw")) {
            f.setLength(size);
        }
        return file;
    }

    @Test
    public void attachThroughTheChooserWithinTheLimitsAndManageTheList() throws Exception {
        long accountId = createAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // A files app on the device that picks content
        ComponentName picker = new ComponentName("com.example.files", "com.example.files.Pick");
        ShadowPackageManager packages = shadowOf(mContext.getPackageManager());
        packages.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(picker, filter);
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId));

        compose.findViewById(R.id.compose_add_attachment).performClick();
        Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("photo.jpg", 1000))));
        shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("movie.mp4", 10485761))));
        settle();
        assertEquals("The attachment is larger than 10 MB.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, compose.mAttachmentContainer.getChildCount());

        // The list folds to its summary and opens again
        compose.findViewById(R.id.compose_attachment_expand).performClick();
        assertTrue(compose.findViewById(R.id.compose_attachment_summary).isShown());
        compose.findViewById(R.id.compose_attachment_summary).performClick();
        assertFalse(compose.findViewById(R.id.compose_attachment_summary).isShown());

        View row = compose.mAttachmentContainer.getChildAt(0);
        row.performClick();
        Intent view = shadowOf(compose).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("photo.jpg"));
        row.findViewById(R.id.compose_attachment_row_delete).performClick();
        settle();
        assertEquals(0, compose.mAttachmentContainer.getChildCount());
        assertTrue(compose.mAttachments.isEmpty());

        // The gallery's multiple pick brings a hundred files, the most a message holds
        ArrayList<String> many = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            many.add(Uri.fromFile(file("p" + i + ".jpg", 10)).toString());
        }
        shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("multi-select-picker", many));
        assertEquals(100, compose.mAttachmentContainer.getChildCount());
        compose.findViewById(R.id.compose_add_attachment).performClick();
        settle();
        assertEquals("A message can hold no more than 100 attachments.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickResponseIsOfferedOnlyWhenTheAccountHasSome() throws Exception {
        long accountId = createAccount();
        Intent intent = new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId);
        MessageCompose compose = compose(intent);
        assertFalse(shadowOf(compose).getOptionsMenu().findItem(R.id.compose_insert_quick_response).isVisible());

        QuickResponse response = new QuickResponse();
        response.mAccountKey = accountId;
        response.mText = "Thanks, will do.";
        response.save(mContext);
        compose = compose(intent);
        assertTrue(shadowOf(compose).getOptionsMenu().findItem(R.id.compose_insert_quick_response).isVisible());
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_insert_quick_response));
        settle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(list).clickOnItem(0);
        assertTrue(((EditText) compose.findViewById(BODY)).getText().toString().startsWith("Thanks, will do."));
    }

    @Test
    public void highImportanceIsSentWithTheMessage() throws Exception {
        long accountId = createAccount();
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId));
        type(compose, R.id.compose_to, "ann@example.test");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_importance));
        settle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        settle();
        assertEquals("high", sendAndReceive(compose).getHeader("Importance", null));
    }

    @Test
    public void accountSettingsOpenFromTheMenu() throws Exception {
        long accountId = createAccount();
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId));
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_account_settings));
        Intent settings = shadowOf(compose).getNextStartedActivity();
        assertEquals(AccountSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(accountId, settings.getLongExtra("AccountSettings.account_id", -1));
    }

    @Test
    public void recipientsArePickedFromTheContacts() throws Exception {
        DeviceContacts.install();
        long accountId = createAccount();
        Uri[] picked = {DeviceContacts.addAddress("Ann Lee", "ann@example.test"),
                DeviceContacts.addAddress("Bob Roe", "bob@example.test"),
                DeviceContacts.addAddress("Cy Doe", "cy@example.test")};
        // The device's contacts app picks e-mail addresses; the maker's own picker is not there
        ComponentName picker = new ComponentName("com.android.contacts", "com.android.contacts.Pick");
        ShadowPackageManager packages = shadowOf(mContext.getPackageManager());
        packages.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android.cursor.dir/email_v2");
        packages.addIntentFilterForActivity(picker, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId));

        int[] buttons = {R.id.compose_pick_to, R.id.compose_pick_cc, R.id.compose_pick_bcc};
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0) {
                compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_add_cc_bcc));
            }
            compose.findViewById(buttons[i]).performClick();
            Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked[i]));
        }
        settle();
        assertEquals("Ann Lee <ann@example.test>", compose.mToAddresses.get(0).toHeader());
        assertEquals("bob@example.test", compose.mCcAddresses.get(0).getAddress());
        assertEquals("cy@example.test", compose.mBccAddresses.get(0).getAddress());
    }

    @Test
    public void hiddenQuoteLeavesTheOriginalOut() throws Exception {
        long messageId = createMessage(createAccount());
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.REPLY").putExtra("message_id", messageId));
        CheckBox include = (CheckBox) compose.findViewById(R.id.compose_quoted_text_show);
        assertTrue(include.isChecked());
        include.performClick();
        type(compose, BODY, "Noon is fine.");
        String body = GreenMailUtil.getBody(sendAndReceive(compose));
        assertTrue(body, body.contains("Noon is fine."));
        assertFalse(body, body.contains("Shall we meet at noon?"));
    }

    @Test
    public void aNewerMessageInTheThreadIsAnnounced() throws Exception {
        long messageId = createMessage(createAccount());
        EmailContent$Message source = EmailContent$Message.restoreMessageWithId(mContext, messageId);
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.REPLY").putExtra("message_id", messageId));
        assertNull(compose.findViewById(R.id.compose_newer_banner));
        // The next sync brings a newer message of the conversation
        EmailContent$Message newer = new EmailContent$Message();
        newer.mAccountKey = source.mAccountKey;
        newer.mMailboxKey = source.mMailboxKey;
        newer.mFrom = "You <you@example.test>";
        newer.mSubject = "Re: Lunch";
        newer.mThreadTopic = "Lunch";
        newer.mTimeStamp = source.mTimeStamp + 60000;
        newer.mFlagLoaded = 1;
        newer.save(mContext);
        settle();
        TextView banner = (TextView) compose.findViewById(R.id.compose_newer_banner_text);
        assertEquals("A newer message has arrived in this conversation.", banner.getText().toString());
    }

    @Test
    public void aMessageThatIsGoneCannotBeAnswered() throws Exception {
        createAccount();
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.REPLY").putExtra("message_id", 999L));
        assertEquals("The message couldn't be opened.", ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isFinishing());
    }

    @Test
    public void invitationResponseEditedBeforeSendingGoesToTheOrganizer() throws Exception {
        long messageId = createMessage(createAccount());
        ContentValues invitation = new ContentValues();
        invitation.put("flags", 4);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(EmailContent$Message.CONTENT_URI, messageId), invitation, null, null);
        // The viewer checks the calendar for the meeting; the user has let it
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        Activity a = MailScreensTest.start();
        MailScreensTest.waitFor("the inbox", () -> MailScreensTest.subjects(a).contains("Lunch"));
        MailScreensTest.tapRow(a, "Lunch");
        MailScreensTest.waitFor("the message", () -> MailScreensTest.shownMessage(a)[0].equals("Lunch"));
        MailScreensTest.waitFor("the invitation", () -> a.findViewById(R.id.btn_meeting_accept) != null
                && a.findViewById(R.id.btn_meeting_accept).isShown());
        a.findViewById(R.id.btn_meeting_accept).performClick();
        settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getListView().setItemChecked(0, true);  // "Edit the response before sending"
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        MessageCompose answer = (MessageCompose) MailScreensTest.next(a);
        settle();
        MimeMessage sent = sendAndReceive(answer);
        assertEquals("[you@example.test]", recipients(sent));
        assertEquals("Lunch", sent.getSubject());
    }

    @Test
    public void doItLaterKeepsTheDraftAsATaskOfTheTaskApp() throws Exception {
        AppLauncher.installTaskApp();
        long accountId = createAccount();
        MessageCompose compose = compose(new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId));
        type(compose, R.id.compose_to, "ann@example.test");
        type(compose, SUBJECT, "Budget");
        assertTrue(shadowOf(compose).getOptionsMenu().findItem(R.id.compose_do_it_later).isVisible());
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_do_it_later));
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String later = Utility.queryString(mContext, TaskContract$TaskInfo.CONTENT_URI,
                new String[] {DoItLaterHelper.COLUMN_LATER_INTENT}, null, null, null, 0);
        Intent reopen = Intent.parseUri(later, Intent.URI_INTENT_SCHEME);
        assertEquals("com.teltario.email.intent.action.EDIT_DRAFT", reopen.getAction());
        assertEquals(draftOf(accountId).longValue(), reopen.getLongExtra("message_id", -1));
    }
}
