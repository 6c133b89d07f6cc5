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
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.email.AppLauncher;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.teltario.contract.TaskContract$TaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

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
    public void longPressReplyAndForwardOpenComposeOnTheMessage() throws Exception {
        deliver("You <you@example.test>", "Hello");
        Activity a = inbox("Hello");
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_reply));
        Activity reply = next(a);
        waitFor("the reply", () -> text(reply, MailScreensTest.SUBJECT).equals("Re: Hello"));
        choose(longPress(a, "Hello"), a.getString(R.string.message_action_forward));
        Activity forward = next(a);
        waitFor("the forward", () -> text(forward, MailScreensTest.SUBJECT).equals("Fwd: Hello"));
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
        deliver("You <you@example.test>", "Third");
        Preferences.getInstance(mScreens.mContext).setGroupingDisplay(1);
        Activity a = inbox("First", "Second", "Third");
        assertEquals(Arrays.asList("Third", "Second", "First"), subjects(a));

        assertTrue(shadowOf(a).clickMenuItem(R.id.show_display_dialog));
        choose(dialog(a), "Date (oldest first)");
        waitFor("the oldest first", () -> subjects(a).equals(Arrays.asList("First", "Second", "Third")));
        assertEquals(1, Preferences.getInstance(a).getMessageSortMode());

        assertTrue(shadowOf(a).clickMenuItem(R.id.show_list_mode_dialog));
        choose(dialog(a), "Sender");
        waitFor("a group a sender", () -> list(a) != null
                && list(a).getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, Preferences.getInstance(a).getGroupingDisplay());
    }

    static AlertDialog dialog(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull(f);
        return (AlertDialog) f.getDialog();
    }
}
