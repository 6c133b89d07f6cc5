/*
 * Reuses MessageListTest's setup, which holds the MailScreensTest fixture, and drives the mail
 * screen through both classes' static helpers, waiting on each change with waitFor. Phone tests
 * run on the default qualifiers, and tablet tests on a 1280 by 800 landscape configuration.
 * Turning the device is done by changing the qualifiers and recreating the activity through its
 * controller, after which the new instance is checked. bar() reads the action bar's custom view,
 * while shownMessage and subjects read the message pane and the list.
 */
package com.android.email.activity;

import static com.android.email.activity.MailScreensTest.drawerOpen;
import static com.android.email.activity.MailScreensTest.pickMenu;
import static com.android.email.activity.MailScreensTest.shownMessage;
import static com.android.email.activity.MailScreensTest.subjects;
import static com.android.email.activity.MailScreensTest.tapRow;
import static com.android.email.activity.MailScreensTest.waitFor;
import static com.android.email.activity.MessageListTest.openFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.R;
import com.android.emailcommon.provider.Mailbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/**
 * The mail screen's controllers as a user meets them from the app's start: the screen rebuilt
 * when the device turns, the action bar, a pull's refresh, a move's auto-advance, a tablet's
 * search and Up (set up as MailScreensTest does).
 */
@RunWith(RobolectricTestRunner.class)
public class MailScreenControllersTest {
    /**
     * Tablet configuration of 1280dp by 800dp in landscape; the upright test adds "+port" on top
     * of it.
     */
    static final String TABLET = "w1280dp-h800dp-land";
    /**
     * Owns the list fixture, and mScreens is that fixture's own MailScreensTest, so both helpers
     * act on one set-up world.
     */
    final MessageListTest mList = new MessageListTest();
    final MailScreensTest mScreens = mList.mScreens;

    @Before
    public void setUp() throws Exception {
        mList.setUp();
    }

    @After
    public void tearDown() {
        mList.tearDown();
    }

    /** The action bar's title and its second line, as they show. */
    static String[] bar(Activity a) {
        // Two empty strings stand for no custom view or a hidden one, so callers can compare index
        // 0 without null checks.
        View custom = a.getActionBar().getCustomView();
        return custom == null || !custom.isShown() ? new String[] { "", "" } : new String[] {
                ((TextView) custom.findViewById(R.id.title)).getText().toString(),
                ((TextView) custom.findViewById(R.id.subtitle)).getText().toString() };
    }

    /**
     * A message of a folder other than the inbox is open when the device is turned (the screen
     * rebuilt in its new shape): the same message shows again.
     */
    EmailActivity turnedOnAMessageOfAFolder(String turnedTo) throws Exception {
        // Work holds Report while the inbox gets Hello, so the folder's list can be told apart
        // from the inbox's.
        mList.folder("Work", "Report");
        mScreens.deliver("Hello", "First message");
        ActivityController<EmailActivity> screen = mList.mailScreen();
        EmailActivity a = screen.get();
        waitFor("the inbox", () -> subjects(a).contains("Hello"));
        openFolder(a, "Work");
        waitFor("the Work folder", () -> subjects(a).equals(Arrays.asList("Report")));
        tapRow(a, "Report");
        waitFor("the message", () -> shownMessage(a)[0].equals("Report"));

        // A qualifier starting with "+" is applied on top of the current configuration, so the
        // tablet keeps its size and only changes orientation.
        RuntimeEnvironment.setQualifiers(turnedTo);
        // Destroys the activity and builds a new instance from its saved state, as a configuration
        // change does; the earlier reference is no longer the screen shown.
        screen.recreate();
        EmailActivity again = screen.get();
        // Checked on the new instance, which must restore both the folder and the open message.
        waitFor("the message again", () -> shownMessage(again)[0].equals("Report"));
        return again;
    }

    /** Back from the message shows its folder's list. */
    static void backToTheFolder(Activity a) {
        a.onBackPressed();
        // Both conditions must hold: the message pane is empty and the list shows only Report, not
        // the inbox.
        waitFor("its folder", () -> shownMessage(a)[0].isEmpty()
                && subjects(a).equals(Arrays.asList("Report")));
    }

    @Test
    public void aPhoneTurnedShowsTheSameMessageOfTheSameFolder() throws Exception {
        backToTheFolder(turnedOnAMessageOfAFolder("+land"));
    }

    /** Upright, a tablet's message takes the whole screen; back gives it to the list again. */
    @Test
    @Config(qualifiers = TABLET)
    public void aTabletTurnedUprightShowsTheSameMessageAloneThenItsFolder() throws Exception {
        Activity a = turnedOnAMessageOfAFolder("+port");
        // Upright, the list container is hidden while the message shows.
        assertFalse(a.findViewById(R.id.message_list_container).isShown());
        backToTheFolder(a);
        // After back, the message container is the one hidden.
        assertFalse(a.findViewById(R.id.message_view_container).isShown());
    }

    @Test
    public void thePhonesActionBarNamesTheFolderShownAndAPullRefreshesIt() throws Exception {
        mList.folder("Work", "Report");
        mScreens.deliver("Hello", "First message");
        Activity a = mList.inbox("Hello");
        waitFor("the inbox's name", () -> bar(a)[0].equals("Inbox"));
        // Pulled down far enough (once the opening sync is over), the list has the controller
        // sync its mailbox.
        MailScreensTest.waitForSyncs(a);
        // Delivered after the opening sync, so only the pull's refresh can bring Lunch into the
        // list.
        mScreens.deliver("Lunch", "At noon");
        long t = SystemClock.uptimeMillis();
        // A down at y 10, a move to y 2000 and an up there, all with the same timestamps, make a
        // 1990-pixel pull.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 },
                { MotionEvent.ACTION_MOVE, 2000 }, { MotionEvent.ACTION_UP, 2000 } }) {
            // Sent straight to the list view at x 100 with meta state 0.
            MessageListTest.list(a).dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        waitFor("the new mail", () -> subjects(a).contains("Lunch"));
        openFolder(a, "Work");
        waitFor("the folder's name", () -> bar(a)[0].equals("Work"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theTabletsActionBarNamesTheMessageBesideTheListThenTheFolder() throws Exception {
        Activity a = mScreens.openMessage("Hello");
        // On a tablet, the title names the open message's subject rather than the folder.
        waitFor("the subject", () -> bar(a)[0].equals("Hello"));
        a.onBackPressed();
        waitFor("the inbox's name", () -> bar(a)[0].equals("Inbox"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aTabletsSearchResultOpensBesideTheResultsAndBackLeavesTheSearch()
            throws Exception {
        Activity results = mScreens.searchTheServer();
        // The title reads Search, with Lunch on the second line.
        assertEquals(Arrays.asList("Search", "Lunch"), Arrays.asList(bar(results)));
        tapRow(results, "Lunch");
        waitFor("the result", () -> shownMessage(results)[0].equals("Lunch"));
        // On a tablet, the results list stays shown beside the opened result.
        assertTrue(results.findViewById(R.id.message_list_container).isShown());
        // Back closes the result, then leaves the search's screen.
        results.onBackPressed();
        // The result pane counts as closed once the message content view is gone from the
        // hierarchy.
        waitFor("the results alone", () -> results.findViewById(R.id.message_content) == null);
        assertEquals(Arrays.asList("Lunch"), subjects(results));
        results.onBackPressed();
        // The second back finishes the search's activity.
        assertTrue(results.isFinishing());
    }

    @Test
    public void aMessageMovedFromItsScreenGivesWayToTheNextAsTheSettingSays() throws Exception {
        mList.folder("Work", "Report");
        Activity a = mScreens.openMessage("Hello", "Lunch");
        // With auto-advance set to 0, moving Hello is expected to bring Lunch on screen next.
        Preferences.getInstance(a).setAutoAdvance(0);
        View bar = a.findViewById(R.id.message_command_buttons);
        // Waits until the message screen has a neighbour, so the advance after the move has
        // somewhere to go.
        waitFor("its neighbour", () -> bar.findViewById(R.id.next).isEnabled()
                || bar.findViewById(R.id.prev).isEnabled());
        pickMenu(a, R.id.move);
        MessageListTest.pickOnTheMoveScreen(a, "Work");
        waitFor("the newer message", () -> shownMessage(a)[0].equals("Lunch"));
        // The moved message's mailbox key is read again and must name Work.
        waitFor("the move", () -> "Work".equals(Mailbox.getDisplayName(a,
                mScreens.message("Hello").mMailboxKey)));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void upOnATabletClosesTheMessagePaneThenOpensAndClosesTheDrawer() throws Exception {
        Activity a = mScreens.openMessage("Hello");
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Up arrives as an options item carrying android.R.id.home.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The first Up closes the message pane, and the list still holds Hello.
        waitFor("the message pane shut", () -> shownMessage(a)[0].isEmpty());
        assertTrue(subjects(a).contains("Hello"));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The second Up opens the navigation drawer, and the third shuts it.
        waitFor("the drawer open", () -> drawerOpen(drawer));
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor("the drawer shut", () -> !drawerOpen(drawer));
    }
}
