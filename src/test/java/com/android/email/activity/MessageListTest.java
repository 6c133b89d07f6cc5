package com.android.email.activity;

import static com.android.email.activity.MailScreensTest.find;
import static com.android.email.activity.MailScreensTest.next;
import static com.android.email.activity.MailScreensTest.start;
import static com.android.email.activity.MailScreensTest.subjects;
import static com.android.email.activity.MailScreensTest.text;
import static com.android.email.activity.MailScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.email.AppLauncher;
import com.android.email.Controller;
import com.android.email.DeviceContacts;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.setup.MailboxSettings;
import com.android.email.mail.MessageSync;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.VIPManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.teltario.contract.TaskContract$TaskInfo;

import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The message list's jobs as a user meets them from the app's start, with the account's servers
 * on a GreenMail server on loopback (set up as MailScreensTest does).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    final MailScreensTest mScreens = new MailScreensTest();

    @Before
    public void setUp() throws Exception {
        mScreens.setUp();
    }

    @After
    public void tearDown() {
        mScreens.tearDown();
    }

    int mSent;

    /** A message sent a minute after the one before. */
    void deliver(String from, String subject) throws Exception {
        mScreens.mUser.deliver(GreenMailUtil.newMimeMessage("From: " + from + "\r\n"
                + "Date: Mon, 14 Dec 2026 10:" + (10 + mSent++) + ":00 +0000\r\n"
                + "To: me@example.test\r\nSubject: " + subject + "\r\n\r\nAbout " + subject + "\r\n"));
    }

    /** The inbox from the app's start, once it shows the subjects. */
    Activity inbox(String... subjects) throws Exception {
        mScreens.account();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).containsAll(Arrays.asList(subjects)));
        return a;
    }

    static ExpandableListView list(Activity a) {
        return find(a.getWindow().getDecorView(), ExpandableListView.class);
    }

    /** Long-presses the row that shows the subject and returns the menu it opens. */
    static AlertDialog longPress(Activity a, String subject) {
        ExpandableListView list = list(a);
        int group = subjects(a).indexOf(subject);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
                + list.getHeaderViewsCount();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position,
                list.getExpandableListAdapter().getGroupId(group)));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        return (AlertDialog) menu.getDialog();
    }

    /** The texts a dialog's list offers. */
    static ArrayList<String> items(AlertDialog dialog) {
        ArrayList<String> out = new ArrayList<String>();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            out.add(item instanceof MessageLongPressDialogFragment.LongPressActionItem
                    ? ((MessageLongPressDialogFragment.LongPressActionItem) item).getActionName()
                    : String.valueOf(item));
        }
        return out;
    }

    /** Picks the item of a dialog's list that shows the text. */
    static void choose(AlertDialog dialog, String item) {
        int i = items(dialog).indexOf(item);
        assertTrue(item + " offered", i >= 0);
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EmailContent$Message message(Activity a, String subject) {
        Cursor c = a.getContentResolver().query(EmailContent$Message.CONTENT_URI,
                new String[] { "_id" }, "subject=?", new String[] { subject }, null);
        try {
            return c.moveToFirst() ? EmailContent$Message.restoreMessageWithId(a, c.getLong(0)) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void readLaterLandsATaskInTheTaskAppThatReopensTheMessage() throws Exception {
        deliver("You <you@example.test>", "Hello");
        mScreens.account();
        Activity before = start();
        waitFor("the inbox", () -> subjects(before).contains("Hello"));
        // With no task app on the device, the menu doesn't offer it.
        String readLater = before.getString(R.string.message_action_read_later);
        assertFalse(items(longPress(before, "Hello")).contains(readLater));

        AppLauncher.installTaskApp();
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        choose(longPress(a, "Hello"), readLater);
        Cursor task = a.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                new String[] { "title", "description", "later_intent" }, null, null, null);
        try {
            assertTrue(task.moveToFirst());
            assertEquals("You", task.getString(0));
            assertTrue(task.getString(1), task.getString(1).startsWith("Hello"));
            Intent reopen = Intent.parseUri(task.getString(2), Intent.URI_INTENT_SCHEME);
            EmailContent$Message m = message(a, "Hello");
            assertEquals(m.mId, reopen.getLongExtra(EmailActivity.EXTRA_MESSAGE_ID, -1));
            assertEquals(m.mMailboxKey, reopen.getLongExtra(EmailActivity.EXTRA_MAILBOX_ID, -1));
            assertEquals(m.mAccountKey, reopen.getLongExtra(EmailActivity.EXTRA_ACCOUNT_ID, -1));
        } finally {
            task.close();
        }
    }

    @Test
    public void longPressDeleteRemovesTheMessageWithAToast() throws Exception {
        deliver("You <you@example.test>", "Hello");
        deliver("You <you@example.test>", "Lunch");
        Activity a = inbox("Hello", "Lunch");
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_delete));
        waitFor("the row gone", () -> subjects(a).equals(Arrays.asList("Lunch")));
        assertEquals(a.getResources().getQuantityString(0x7f080010, 1),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressMarksReadAndFlags() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_mark_read));
        waitFor("the message read", () -> message(a, "Hello").mFlagRead);
        waitFor("the row read", () -> items(longPress(a, "Hello"))
                .contains(a.getString(R.string.message_action_mark_unread)));
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_mark_unread));
        waitFor("the message unread", () -> !message(a, "Hello").mFlagRead);

        choose(longPress(a, "Hello"), a.getString(R.string.message_action_add_flag));
        waitFor("the message flagged", () -> message(a, "Hello").mFlagFavorite);
        waitFor("the row flagged", () -> items(longPress(a, "Hello"))
                .contains(a.getString(R.string.message_action_remove_flag)));
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_remove_flag));
        waitFor("the flag gone", () -> !message(a, "Hello").mFlagFavorite);
    }

    @Test
    public void longPressReplyReplyAllAndForwardOpenComposeOnTheMessage() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_reply));
        Activity reply = next(a);
        waitFor("the reply", () -> text(reply, MailScreensTest.SUBJECT).equals("Re: Hello"));
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_reply_all));
        assertTrue(shadowOf(a).peekNextStartedActivity().getAction().endsWith(".REPLY_ALL"));
        Activity replyAll = next(a);
        waitFor("the reply to all", () -> text(replyAll, MailScreensTest.SUBJECT).equals("Re: Hello"));
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_forward));
        Activity forward = next(a);
        waitFor("the forward", () -> text(forward, MailScreensTest.SUBJECT).equals("Fwd: Hello"));
    }

    @Test
    public void aLongPressMenuWithNothingToOfferShowsNoDialog() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        long id = message(a, "Hello").mId;
        listFragment(a).showLongPressDialog(new long[] { id }, id, "Hello", 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(null, menu.getDialog());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // The list is still there, and a long press on a row opens its menu.
        assertTrue(items(longPress(a, "Hello")).contains(a.getString(R.string.message_action_delete)));
    }

    @Test
    public void findSenderShowsOnlyThatSendersMessages() throws Exception {
        deliver("You <you@example.test>", "Hello");
        deliver("Boss <boss@example.test>", "Report");
        Activity a = inbox("Hello", "Report");
        choose(longPress(a, "Report"), a.getString(R.string.message_action_find_sender));
        waitFor("the sender's messages", () -> subjects(a).equals(Arrays.asList("Report")));
    }

    @Test
    public void sortAndListModeDialogsChangeTheListAndAreKept() throws Exception {
        deliver("You <you@example.test>", "First");
        deliver("Boss <boss@example.test>", "Second");
        deliver("You <you@example.test>", "Re: First");
        Preferences.getInstance(mScreens.mContext).setGroupingDisplay(1);
        Activity a = inbox("First", "Second", "Re: First");
        assertEquals(Arrays.asList("Re: First", "Second", "First"), subjects(a));

        assertTrue(shadowOf(a).clickMenuItem(R.id.show_display_dialog));
        choose(dialog(a), "Date (oldest first)");
        waitFor("the oldest first", () -> subjects(a).equals(Arrays.asList("First", "Second", "Re: First")));
        assertEquals(1, Preferences.getInstance(a).getMessageSortMode());

        assertTrue(shadowOf(a).clickMenuItem(R.id.show_list_mode_dialog));
        choose(dialog(a), "Sender");
        waitFor("a group a sender", () -> list(a) != null
                && list(a).getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, Preferences.getInstance(a).getGroupingDisplay());

        // A row a conversation, shown by its topic.
        assertTrue(shadowOf(a).clickMenuItem(R.id.show_list_mode_dialog));
        choose(dialog(a), "Conversation");
        waitFor("a group a conversation", () -> list(a) != null
                && subjects(a).equals(Arrays.asList("First", "Second")));
        assertEquals(0, Preferences.getInstance(a).getGroupingDisplay());
    }

    static ExpandableMessageListFragment listFragment(Activity a) {
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof ExpandableMessageListFragment && f.isAdded()) {
                return (ExpandableMessageListFragment) f;
            }
        }
        return null;
    }

    /** The shown row of the subject's group. */
    static MessageListItemV2 row(Activity a, String subject) {
        ExpandableListView list = list(a);
        int group = subjects(a).indexOf(subject);
        return (MessageListItemV2) list.getChildAt(list.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(group)) + list.getHeaderViewsCount()
                - list.getFirstVisiblePosition());
    }

    /** Taps a row that shows the subject at a point of it (x from its right edge). */
    static void touchRow(Activity a, String subject, int fromRight, int y) {
        View row = row(a, subject);
        touch(row, row.getWidth() - fromRight, y);
    }

    /** Taps a row at a point of it. */
    static void touch(View row, int x, int y) {
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            row.onTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the count badge of the conversation row that shows the subject. */
    static void tapCountBadge(Activity a, String subject) {
        touchRow(a, subject, 1, MessageListItemCoordinatesV2.getCoordinates(a, 0,
                list(a).getWidth()).countTouchBottom - 1);
    }

    @Test
    public void theFlagOnARowFlagsAndUnflagsTheMessage() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        touchRow(a, "Hello", 1, 1);
        waitFor("the message flagged", () -> message(a, "Hello").mFlagFavorite);
        // The row holds its new flag until the list has reloaded.
        waitFor("the row flagged", () -> listFragment(a).mAdapter.getItemViewLock()
                .getLockedValue(message(a, "Hello").mId, 1) == 0);
        touchRow(a, "Hello", 1, 1);
        waitFor("the flag gone", () -> !message(a, "Hello").mFlagFavorite);
    }

    @Test
    public void nextUnreadScrollsToTheNextUnreadMessage() throws Exception {
        for (int i = 0; i < 20; i++) {
            deliver("You <you@example.test>", "Note " + i);
        }
        Activity a = inbox("Note 0", "Note 19");
        for (int i = 0; i < 20; i++) {
            EmailContent$Message m = message(a, "Note " + i);
            if (i != 8) {
                Controller.getInstance(a).setMessagesRead(new long[] { m.mId }, true);
            }
        }
        list(a).setSelection(0);
        // Next unread goes by the rows' stored read flag (column 7), not by the read state a row
        // shows while the flag is still being written
        waitFor("the list read but one", () -> java.util.stream.IntStream.range(0, subjects(a).size())
                .filter(i -> ((Cursor) list(a).getExpandableListAdapter().getGroup(i)).getInt(7) == 0)
                .count() == 1);
        choose(longPress(a, "Note 19"), a.getString(R.string.message_action_next_unread));
        waitFor("the unread row on top", () -> subjects(a).indexOf("Note 8")
                == list(a).getFirstVisiblePosition() - list(a).getHeaderViewsCount());
    }

    /** Mail grouped by conversation: "Plans" with a reply, and "Lunch" alone. */
    void plansAndLunch() throws Exception {
        Preferences.getInstance(mScreens.mContext).setGroupingDisplay(0);
        deliver("You <you@example.test>", "Plans");
        deliver("Boss <boss@example.test>", "Re: Plans");
        deliver("You <you@example.test>", "Lunch");
    }

    /** Once the list shows the conversation and "Lunch": the subject the conversation's row shows. */
    static String conversationRow(Activity a) {
        waitFor("the conversation", () -> subjects(a).size() == 2);
        return subjects(a).get(subjects(a).indexOf("Lunch") == 0 ? 1 : 0);
    }

    @Test
    public void theCountBadgeStartsMultiSelectWhoseActionsWorkOnTheSelection() throws Exception {
        plansAndLunch();
        Activity a = inbox("Lunch");
        String plans = conversationRow(a);
        tapCountBadge(a, plans);
        ExpandableMessageListFragment f = listFragment(a);
        assertNotNull("the action mode", f.mActionMode);
        assertEquals(a.getResources().getQuantityString(0x7f08000d, 2, 2), f.mActionMode.getTitle());
        f.mActionMode.getMenu().performIdentifierAction(R.id.mark_read, 0);
        waitFor("the conversation read", () -> message(a, "Plans").mFlagRead
                && message(a, "Re: Plans").mFlagRead && !message(a, "Lunch").mFlagRead);
        assertEquals(null, f.mActionMode);

        tapCountBadge(a, plans);
        f.mActionMode.getMenu().performIdentifierAction(R.id.add_flag, 0);
        waitFor("the conversation flagged", () -> message(a, "Plans").mFlagFavorite
                && message(a, "Re: Plans").mFlagFavorite && !message(a, "Lunch").mFlagFavorite);

        tapCountBadge(a, plans);
        f.mActionMode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals(a.getResources().getQuantityString(0x7f08000d, 3, 3), f.mActionMode.getTitle());
        f.mActionMode.getMenu().performIdentifierAction(R.id.edit_chip_delete, 0);
        waitFor("the list emptied", () -> subjects(a).isEmpty());
    }

    @Test
    public void theStarOfMultiSelectFlagsTheSelectionThenUnflagsIt() throws Exception {
        plansAndLunch();
        Activity a = inbox("Lunch");
        String plans = conversationRow(a);
        tapCountBadge(a, plans);
        ExpandableMessageListFragment f = listFragment(a);
        f.mActionMode.getMenu().performIdentifierAction(R.id.star, 0);
        waitFor("the conversation flagged", () -> message(a, "Plans").mFlagFavorite
                && message(a, "Re: Plans").mFlagFavorite && !message(a, "Lunch").mFlagFavorite);
        // The selection stays, and once the row shows the flag the star takes it off.
        waitFor("the row flagged", () -> row(a, plans).getFlagState() != 0);
        f.mActionMode.getMenu().performIdentifierAction(R.id.star, 0);
        waitFor("the flags gone", () -> !message(a, "Plans").mFlagFavorite
                && !message(a, "Re: Plans").mFlagFavorite);
    }

    /** A folder on the server holding one message. */
    void folder(String name, String subject) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mScreens.mServer.getImap().getPort(), "me", "secret");
        Folder folder = store.getFolder(name);
        folder.create(Folder.HOLDS_MESSAGES);
        folder.appendMessages(new jakarta.mail.Message[] { GreenMailUtil.newMimeMessage(
                "From: Me <me@example.test>\r\nTo: you@example.test\r\nSubject: " + subject
                + "\r\n\r\nAbout " + subject + "\r\n") });
        store.close();
    }

    /** Picks the folder in the drawer's mailbox list. */
    static void openFolder(Activity a, String name) {
        ListView folders = (ListView) a.findViewById(R.id.mailbox_list_fragment_container)
                .findViewById(android.R.id.list);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (name.equals(((FolderOperationUtilities.Folder) folders.getAdapter().getItem(i))
                    .getDisplayName())) {
                folders.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** The shown text views under the view that show the text. */
    static ArrayList<TextView> texts(View v, String text) {
        ArrayList<TextView> out = new ArrayList<TextView>();
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            out.add((TextView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }

    /** On the move screen the activity started, picks the folder; the answer goes back to it. */
    static void pickOnTheMoveScreen(Activity a, String folder) throws Exception {
        Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        Activity move = next(a);
        waitFor("the folders", () -> !texts(move.getWindow().getDecorView(), folder).isEmpty());
        texts(move.getWindow().getDecorView(), folder).get(0).performClick();
        assertTrue(move.isFinishing());
        shadowOf(a).receiveResult(asked, shadowOf(move).getResultCode(),
                shadowOf(move).getResultIntent());
    }

    @Test
    public void longPressMoveTakesTheMessageToThePickedFolderWhichIsRememberedAsRecent()
            throws Exception {
        folder("Work", "Report");
        deliver("You <you@example.test>", "Hello");
        deliver("You <you@example.test>", "Lunch");
        Activity a = inbox("Hello", "Lunch");
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_move));
        pickOnTheMoveScreen(a, "Work");
        waitFor("the message moved", () -> !subjects(a).contains("Hello"));
        assertEquals("Work", Mailbox.getDisplayName(a, message(a, "Hello").mMailboxKey));

        // Next time the folder stands among the recent ones as well as in the tree.
        choose(longPress(a, "Lunch"), a.getString(R.string.message_action_move));
        Activity again = next(a);
        waitFor("the recent folder", () -> texts(again.getWindow().getDecorView(), "Work").size() == 2);
    }

    /** A message kept on the device in the account's mailbox of the type. */
    long saveMessage(long accountId, int mailboxType, String subject) {
        EmailContent$Message m = new EmailContent$Message();
        m.mAccountKey = accountId;
        m.mMailboxKey = MessageSync.findOrCreateMailbox(mScreens.mContext, accountId, mailboxType);
        m.mSubject = subject;
        m.mThreadTopic = subject;
        m.mDisplayName = "You";
        m.mTo = "you@example.test";
        m.mTimeStamp = System.currentTimeMillis();
        m.mFlagLoaded = EmailContent$Message.FLAG_LOADED_COMPLETE;
        m.save(mScreens.mContext);
        return m.mId;
    }

    /** Starts the move screen for the messages, as the list does; it refuses with a toast. */
    static void assertMoveRefused(Activity from, long[] ids, int reason) throws Exception {
        MoveMessageToActivity.start(from, -1, ids, true);
        Activity move = next(from);
        waitFor("the refusal", () -> move.isFinishing());
        assertEquals(from.getString(reason), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(move).getResultCode());
    }

    @Test
    public void moveRefusesDraftsMessagesOfTwoAccountsAndAccountsThatCannotMove()
            throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        EmailContent$Message hello = message(a, "Hello");
        long draft = saveMessage(hello.mAccountKey, Mailbox.TYPE_DRAFTS, "Plan");
        assertMoveRefused(a, new long[] { draft }, R.string.cannot_move_messages_from_these_folders);

        Account pop = new Account();
        pop.mEmailAddress = "me@pop.example.test";
        pop.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(pop.mHostAuthRecv, "pop3://me:secret@127.0.0.1:"
                + mScreens.mServer.getImap().getPort());
        pop.save(a);
        long popped = saveMessage(pop.mId, Mailbox.TYPE_INBOX, "Popped");
        assertMoveRefused(a, new long[] { hello.mId, popped },
                R.string.cannot_move_message_messages_must_be_same_account);
        assertMoveRefused(a, new long[] { popped }, R.string.cannot_move_message_account_not_ready);
    }

    @Test
    public void aDraftOpensInCompose() throws Exception {
        deliver("You <you@example.test>", "Hello");
        mScreens.account();
        saveMessage(Account.getDefaultAccountId(mScreens.mContext), Mailbox.TYPE_DRAFTS, "Plan");
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        openFolder(a, "Drafts");
        waitFor("the drafts", () -> subjects(a).contains("Plan"));
        MailScreensTest.tapRow(a, "Plan");
        Activity draft = next(a);
        assertEquals(MessageCompose.class, draft.getClass());
        waitFor("the draft", () -> text(draft, MailScreensTest.SUBJECT).equals("Plan"));
    }

    @Test
    public void theFloatingButtonStartsANewMessage() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        View fab = a.findViewById(R.id.message_list_fab);
        assertTrue(fab.isShown());
        fab.performClick();
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageCompose.class.getName(), compose.getComponent().getClassName());
    }

    @Test
    public void theVipListShowsASenderOnceTheContactJoinsTheVipGroup() throws Exception {
        // A fresh process has not read the VIP addresses yet.
        java.lang.reflect.Field read = VIPManager.class.getDeclaredField("sInitialized");
        read.setAccessible(true);
        read.set(null, false);
        DeviceContacts.install();
        deliver("You <you@example.test>", "Hello");
        deliver("Boss <boss@example.test>", "Report");
        mScreens.account();
        Activity a = Robolectric.buildActivity(EmailActivity.class, EmailActivity
                .createOpenMailboxIntent(mScreens.mContext,
                        Account.getDefaultAccountId(mScreens.mContext), -11, null)).setup().get();
        waitFor("the VIP list", () -> listFragment(a) != null
                && listFragment(a).getExpandableListAdapter() != null);
        assertTrue(subjects(a).isEmpty());

        long group = DeviceContacts.addGroup("VIP", null, null);
        DeviceContacts.addMember(DeviceContacts.addContact("Boss", "boss@example.test"), group);
        waitFor("the VIP's mail", () -> subjects(a).equals(Arrays.asList("Report")));
    }

    /** The search on the server for the text, from the inbox of an account that offers it. */
    Activity serverSearch(String query) throws Exception {
        deliver("You <you@example.test>", "Hello");
        mScreens.account();
        Account account = Account.restoreAccountWithId(mScreens.mContext,
                Account.getDefaultAccountId(mScreens.mContext));
        account.mFlags |= Account.FLAGS_SUPPORTS_SEARCH;
        account.update(mScreens.mContext, account.toContentValues());
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        assertTrue(shadowOf(a).clickMenuItem(R.id.search));
        find(a.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        return next(a);
    }

    @Test
    public void aServerSearchWithNoResultOffersTheSearchOnTheServer() throws Exception {
        Activity search = serverSearch("Zebra");
        waitFor("the empty search", () -> search.findViewById(R.id.server_search_empty_text) != null
                && search.findViewById(R.id.server_search_empty_text).isShown());
        ((View) search.findViewById(R.id.server_search_empty_text).getParent()).performClick();
        Intent again = shadowOf(search).getNextStartedActivity();
        assertEquals("Zebra", again.getStringExtra(EmailActivity.EXTRA_QUERY_STRING));
    }

    @Test
    public void theServerSearchFooterOpensTheSearchOnTheServer() throws Exception {
        Activity search = serverSearch("Hello");
        waitFor("the result", () -> subjects(search).equals(Arrays.asList("Hello")));
        tapFooter(search, search.getString(R.string.message_list_server_search));
        Intent again = shadowOf(search).getNextStartedActivity();
        assertEquals("Hello", again.getStringExtra(EmailActivity.EXTRA_QUERY_STRING));
    }

    @Test
    public void selectAllInTheMenuSelectsEveryMessage() throws Exception {
        deliver("You <you@example.test>", "Hello");
        deliver("You <you@example.test>", "Lunch");
        Activity a = inbox("Hello", "Lunch");
        MailScreensTest.pickMenu(a, R.id.select_all);
        assertEquals(a.getResources().getQuantityString(0x7f08000d, 2, 2),
                listFragment(a).mActionMode.getTitle());
    }

    /** The inbox of an account whose sync window is the given step. */
    Activity inboxWithSyncWindow(int lookback) throws Exception {
        mScreens.account();
        Account account = Account.restoreAccountWithId(mScreens.mContext,
                Account.getDefaultAccountId(mScreens.mContext));
        account.setSyncLookback(lookback);
        account.update(mScreens.mContext, account.toContentValues());
        Activity a = start();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        // Once the list is up to date, the footer offers the next step of the window.
        String widen = String.format(a.getString(R.string.message_list_sync_more),
                MailboxSettings.getIntervalLabel(a, lookback + 1).toLowerCase());
        waitFor("the footer", () -> footerText(a).equals(widen));
        return a;
    }

    static String footerText(Activity a) {
        ExpandableMessageListFragment f = listFragment(a);
        return f.mFooterView == null || !f.mFooterView.isShown() ? ""
                : ((TextView) f.mFooterView.findViewById(R.id.footer_text)).getText().toString();
    }

    @Test
    public void theFooterWidensTheSyncWindow() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inboxWithSyncWindow(3);
        ExpandableMessageListFragment f = listFragment(a);
        list(a).performItemClick(f.mFooterView, list(a).getPositionForView(f.mFooterView), 0);
        waitFor("the wider window", () -> Account.restoreAccountWithId(a,
                f.getAccountId()).getSyncLookback() == 4);
    }

    /** Scrolls the list to its footer, as a user would, and taps it once it shows the text. */
    static void tapFooter(Activity a, String text) {
        ExpandableListView list = list(a);
        waitFor("the footer", () -> {
            list.setSelection(list.getCount() - 1);
            return footerText(a).equals(text);
        });
        list.performItemClick(listFragment(a).mFooterView,
                list.getPositionForView(listFragment(a).mFooterView), 0);
    }

    @Test
    public void theFooterLoadsMoreOfTheKeptMessagesThenMoreFromTheServer() throws Exception {
        GreenMail pop = new GreenMail(new ServerSetup(0, "127.0.0.1", "pop3"));
        pop.start();
        try {
            GreenMailUser user = pop.setUser("me@example.test", "me", "secret");
            for (int i = 0; i < 26; i++) {
                user.deliver(GreenMailUtil.newMimeMessage("From: You <you@example.test>\r\n"
                        + "To: me@example.test\r\nSubject: New " + i + "\r\n\r\nText\r\n"));
            }
            long account = mScreens.account("pop3://me:secret@127.0.0.1:" + pop.getPop3().getPort());
            Preferences.getInstance(mScreens.mContext).setGroupingDisplay(1);
            for (int i = 0; i < 300; i++) {
                saveMessage(account, Mailbox.TYPE_INBOX, "Kept " + i);
            }
            // A page of 300 rows, and one more standing for the rest; the server gave 25 of 26.
            Activity a = start();
            String more = a.getString(R.string.message_list_load_more);
            waitFor("a page", () -> subjects(a).size() == 301);
            tapFooter(a, more);
            waitFor("all kept here", () -> subjects(a).size() == 325);
            tapFooter(a, more);
            waitFor("the rest from the server", () -> subjects(a).size() == 326);
        } finally {
            pop.stop();
        }
    }

    @Test
    public void aFailedRefreshShowsInTheBannerAndTheFooter() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inboxWithSyncWindow(3);
        String idle = footerText(a);
        mScreens.mServer.stop();
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        waitFor("the error", () -> a.findViewById(R.id.banner_text) != null
                && a.findViewById(R.id.banner_text).isShown()
                && !text(a, R.id.banner_text).isEmpty());
        // in the app's own words
        assertEquals(a.getString(R.string.error_connection), text(a, R.id.banner_text));
        waitFor("the footer back", () -> footerText(a).equals(idle));
    }

    @Test
    public void anInvitationOpensOnceTheCalendarIsAllowed() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        EmailContent$Message invite = message(a, "Hello");
        ContentValues values = new ContentValues();
        values.put("flags", invite.mFlags | 4);
        a.getContentResolver().update(ContentUris.withAppendedId(EmailContent$Message.CONTENT_URI,
                invite.mId), values, null, null);
        MailScreensTest.tapRow(a, "Hello");
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals("", MailScreensTest.shownMessage(a)[0]);

        String[] calendar = { android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR };
        shadowOf(a.getApplication()).grantPermissions(calendar);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", calendar)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { 0, 0 }));
        waitFor("the invitation", () -> MailScreensTest.shownMessage(a)[0].equals("Hello"));
    }

    /** The account set up, the mail screen from the app's start, kept to be rebuilt. */
    ActivityController<EmailActivity> mailScreen() throws Exception {
        mScreens.account();
        Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        return Robolectric.buildActivity(EmailActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup();
    }

    @Test
    public void theSelectionAndPositionSurviveTheScreenBeingRecreated() throws Exception {
        Preferences.getInstance(mScreens.mContext).setGroupingDisplay(0);
        for (int i = 0; i < 12; i++) {
            deliver("You <you@example.test>", "Note " + i);
        }
        deliver("Boss <boss@example.test>", "Re: Note 0");
        ActivityController<EmailActivity> screen = mailScreen();
        EmailActivity a = screen.get();
        waitFor("the inbox", () -> subjects(a).size() == 12);
        // The conversation of two.
        String conversation = subjects(a).contains("Re: Note 0") ? "Re: Note 0" : "Note 0";
        waitFor("the conversation selected", () -> {
            ExpandableListView l = list(a);
            int row = l.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(
                    subjects(a).indexOf(conversation)));
            if (row < l.getFirstVisiblePosition() || row > l.getLastVisiblePosition()) {
                l.setSelection(row);
                return false;
            }
            tapCountBadge(a, conversation);
            return listFragment(a).getSelectedCount() == 2;
        });
        list(a).setSelection(8);
        waitFor("the list scrolled", () -> list(a).getFirstVisiblePosition() == 8);

        screen.recreate();
        EmailActivity again = screen.get();
        waitFor("the list again", () -> subjects(again).size() == 12);
        waitFor("the selection again", () -> listFragment(again).mActionMode != null);
        assertEquals(again.getResources().getQuantityString(0x7f08000d, 2, 2),
                listFragment(again).mActionMode.getTitle());
        assertEquals(8, list(again).getFirstVisiblePosition());
    }

    /** The group of the list that shows the subject (in its row or among its children). */
    static int group(Activity a, String subject) {
        ExpandableListView list = list(a);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (subjects(a).get(g).equals(subject) || child(a, g, subject) >= 0) {
                return g;
            }
        }
        return -1;
    }

    /** The child of the expanded group that shows the subject, or -1. */
    static int child(Activity a, int group, String subject) {
        ExpandableListAdapter adapter = list(a).getExpandableListAdapter();
        for (int i = 0; list(a).isGroupExpanded(group) && i < adapter.getChildrenCount(group); i++) {
            Cursor c = (Cursor) adapter.getChild(group, i);
            if (subject.equals(c.getString(c.getColumnIndex("subject")))) {
                return i;
            }
        }
        return -1;
    }

    /** How many messages the list's row of the conversation counts. */
    static int messages(Activity a, String topic) {
        Cursor row = (Cursor) list(a).getExpandableListAdapter().getGroup(group(a, topic));
        return row.getInt(row.getColumnIndex("COUNT(_id)"));
    }

    /** Taps the child row of an expanded group that shows the subject. */
    static void tapChild(Activity a, int group, String subject) {
        ExpandableListView list = list(a);
        int child = child(a, group, subject);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group,
                child)) + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getExpandableListAdapter().getChildId(group, child));
    }

    /** Beside the open message, the list opens the message's conversation, one at a time. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletsListOpensTheShownConversationWhoseMessagesOpenFromIt() throws Exception {
        plansAndLunch();
        for (int i = 0; i < 8; i++) {
            deliver("Boss <boss@example.test>", "Re: Lunch");
        }
        // A conversation's row shows its topic and opens its newest message.
        Activity a = inbox("Plans", "Lunch");
        waitFor("all the mail", () -> messages(a, "Plans") == 2 && messages(a, "Lunch") == 9);
        MailScreensTest.tapRow(a, "Plans");
        waitFor("the newest message", () -> MailScreensTest.shownMessage(a)[0].equals("Re: Plans"));
        waitFor("the conversation open", () -> child(a, group(a, "Plans"), "Plans") >= 0);
        tapChild(a, group(a, "Plans"), "Plans");
        waitFor("its first message", () -> MailScreensTest.shownMessage(a)[0].equals("Plans"));

        MailScreensTest.tapRow(a, "Lunch");
        waitFor("the other conversation open", () -> child(a, group(a, "Lunch"), "Lunch") >= 0);
        assertFalse(list(a).isGroupExpanded(group(a, "Plans")));
        // An open group filling most of the list ends in a bar that closes it.
        int lunch = group(a, "Lunch");
        int last = list(a).getFlatListPosition(ExpandableListView.getPackedPositionForChild(lunch,
                list(a).getExpandableListAdapter().getChildrenCount(lunch) - 1));
        list(a).setSelection(last);
        waitFor("the bar", () -> list(a).getChildAt(last - list(a).getFirstVisiblePosition()) != null);
        View bar = list(a).getChildAt(last - list(a).getFirstVisiblePosition());
        touch(bar, bar.getWidth() / 2, bar.getHeight() / 2);
        waitFor("the group closed", () -> !list(a).isGroupExpanded(group(a, "Lunch")));

        // The inbox and sent mail together: the answer sent from here opens from its group too.
        EmailContent$Message plans = message(a, "Plans");
        long sent = saveMessage(plans.mAccountKey, Mailbox.TYPE_SENT, "Re: Plans again");
        ContentValues topic = new ContentValues();
        topic.put("threadTopic", "Plans");
        a.getContentResolver().update(ContentUris.withAppendedId(EmailContent$Message.CONTENT_URI,
                sent), topic, null, null);
        Activity both = next(Robolectric.buildActivity(Welcome.class, Welcome.createMailboxIntent(
                a, plans.mAccountKey, -10)).setup().get());
        waitFor("the inbox and sent mail", () -> subjects(both).contains("Plans"));
        MailScreensTest.tapRow(both, "Plans");
        waitFor("the sent answer", () -> MailScreensTest.shownMessage(both)[0]
                .equals("Re: Plans again"));
        waitFor("its conversation open", () -> child(both, group(both, "Plans"), "Plans") >= 0);
        tapChild(both, group(both, "Plans"), "Plans");
        waitFor("the received message", () -> MailScreensTest.shownMessage(both)[0]
                .equals("Plans"));
    }

    /**
     * A tablet's list whose conversation stays open after its message was closed keeps it open
     * when the screen is rebuilt (as the system does on a change of configuration).
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletsOpenConversationSurvivesTheScreenBeingRecreated() throws Exception {
        plansAndLunch();
        ActivityController<EmailActivity> screen = mailScreen();
        EmailActivity a = screen.get();
        waitFor("all the mail", () -> subjects(a).contains("Lunch") && messages(a, "Plans") == 2);
        MailScreensTest.tapRow(a, "Plans");
        waitFor("the conversation open", () -> child(a, group(a, "Plans"), "Plans") >= 0);
        // Back closes the message beside it; the list keeps the conversation open.
        a.onBackPressed();
        waitFor("the message closed", () -> MailScreensTest.shownMessage(a)[0].isEmpty());

        screen.recreate();
        EmailActivity again = screen.get();
        waitFor("the conversation open again", () -> subjects(again).contains("Lunch")
                && child(again, group(again, "Plans"), "Plans") >= 0
                && child(again, group(again, "Plans"), "Re: Plans") >= 0);
    }

    /** Prev and next under a message walk the list in the order its grouping gives. */
    @Test
    public void prevAndNextFollowTheListsGrouping() throws Exception {
        deliver("You <you@example.test>", "Plans");
        deliver("Boss <boss@example.test>", "Report");
        deliver("You <you@example.test>", "Re: Plans");
        mScreens.account();
        // From "Report", per grouping: the button to its neighbour, and the neighbour. A group
        // opens on its newest message; groups of senders go by name.
        String[][] walks = { { "0", "prev", "Re: Plans" }, { "1", "next", "Plans" },
                { "2", "next", "Re: Plans" } };
        for (String[] walk : walks) {
            Preferences.getInstance(mScreens.mContext).setGroupingDisplay(Integer.parseInt(walk[0]));
            Activity a = start();
            waitFor("the inbox", () -> subjects(a).contains("Report")
                    && EmailContent.count(a, EmailContent$Message.CONTENT_URI) == 3);
            MailScreensTest.tapRow(a, "Report");
            waitFor("the message", () -> MailScreensTest.shownMessage(a)[0].equals("Report"));
            View bar = a.findViewById(R.id.message_command_buttons);
            View there = bar.findViewById(walk[1].equals("next") ? R.id.next : R.id.prev);
            View back = bar.findViewById(walk[1].equals("next") ? R.id.prev : R.id.next);
            waitFor("the button", () -> there.isShown() && there.isEnabled());
            there.performClick();
            waitFor(walk[2], () -> MailScreensTest.shownMessage(a)[0].equals(walk[2]));
            waitFor("the way back", () -> back.isEnabled());
            back.performClick();
            waitFor("back", () -> MailScreensTest.shownMessage(a)[0].equals("Report"));
        }
    }

    static AlertDialog dialog(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull(f);
        return (AlertDialog) f.getDialog();
    }
}
