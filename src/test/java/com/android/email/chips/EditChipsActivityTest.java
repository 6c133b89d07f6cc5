/*
 * Exercises EditChipsActivity as compose opens it. It reuses RecipientChipsTest's fixture to start
 * a MessageCompose, enters addresses, taps the To chip area, and builds the edit screen from a
 * parcelled copy of the intent compose started. The first test reorders rows by a long-press drag,
 * moves and deletes rows through the action mode, then hands the parcelled result back to compose
 * and reads its chip views. The second checks that the chosen tab survives recreation.
 */
package com.android.email.chips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.email.R;
import com.android.email.activity.MessageCompose;
import com.android.email.activity.RecipientChipsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The edit-recipients screen as compose opens it from a field's chip area, and its result. */
@RunWith(RobolectricTestRunner.class)
public class EditChipsActivityTest {
    /**
     * setUp and tearDown are forwarded to this instance, so its fixture lives exactly for each
     * test here.
     */
    final RecipientChipsTest mRecipients = new RecipientChipsTest();

    @Before
    public void setUp() throws Exception {
        mRecipients.setUp();
    }

    @After
    public void tearDown() {
        mRecipients.tearDown();
    }

    /**
     * Reads the adapter rather than the visible child views, so rows scrolled out of view still
     * count; each item is cast to String.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * Touches 5 px inside the row's left edge at its vertical middle. getChildAt counts visible
     * children, so row is relative to the first visible one. Every event of one gesture must share
     * downTime so the list sees them as a single gesture.
     */
    static void touch(ListView list, int action, int row, long downTime) {
        View view = list.getChildAt(row);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                view.getLeft() + 5, (view.getTop() + view.getBottom()) / 2f, 0);
        list.dispatchTouchEvent(event);
        // The event is only recycled after dispatch has finished with it.
        event.recycle();
    }

    /** The intent as the other activity gets it: carried across processes, so a copy. */
    static Intent delivered(Intent intent) {
        // Writing the intent to a parcel and reading it back gives a copy sharing no objects with
        // the sender's intent, as a real delivery would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Without rewinding to position 0, reading would start after the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Checks the row's box, then taps the action mode's item. */
    static void checkAndAct(EditChipsActivity edit, ListView list, int row, int item) {
        ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(2131755237)).setChecked(true);
        // Calls the action-mode callback directly with the item found by id. actionMode must
        // already exist, which the test relies on checking the box to bring about.
        edit.selectionModeCallback.onActionItemClicked(edit.actionMode, edit.actionMode.getMenu().findItem(item));
    }

    @Test
    public void rowsAreReorderedMovedAndDeletedAndTheListsGoBackToCompose() throws Exception {
        MessageCompose compose = mRecipients.startCompose();
        RecipientChipsTest.enter(compose, "carl@example.test, dora@example.test, erin@example.test");
        compose.findViewById(R.id.to_chip_area).performClick();
        // The intent compose started for a result; it is used again below to route the result
        // back.
        ShadowActivity.IntentForResult started = shadowOf(compose).getNextStartedActivityForResult();
        EditChipsActivity edit = Robolectric.buildActivity(EditChipsActivity.class, delivered(started.intent)).setup().get();
        // Runs work posted during setup before the tabs and list are read.
        shadowOf(Looper.getMainLooper()).idle();
        TabHost tabs = (TabHost) edit.findViewById(android.R.id.tabhost);
        ListView list = (ListView) edit.findViewById(R.id.add_recepient_list_view);
        // The screen opens on the first tab, with its rows in the order they were typed.
        assertEquals(0, tabs.getCurrentTab());
        assertEquals("[carl@example.test, dora@example.test, erin@example.test]", rows(list).toString());

        // erin is held and dropped on carl's place
        long down = SystemClock.uptimeMillis();
        // Down on row 2 (erin), then the looper idles past the tap and long-press timeouts plus
        // 100 ms so the hold becomes a drag. Moves over rows 1 and 0 and a release on row 0 drop
        // erin first, and the rest shift down.
        touch(list, MotionEvent.ACTION_DOWN, 2, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        touch(list, MotionEvent.ACTION_MOVE, 1, down);
        touch(list, MotionEvent.ACTION_MOVE, 0, down);
        touch(list, MotionEvent.ACTION_UP, 0, down);
        assertEquals("[erin@example.test, carl@example.test, dora@example.test]", rows(list).toString());

        // carl is moved to Cc, then dora is deleted
        checkAndAct(edit, list, 1, R.id.edit_chip_move_to_cc);
        checkAndAct(edit, list, 1, R.id.edit_chip_delete);
        assertEquals("[erin@example.test]", rows(list).toString());
        // The second tab shows the Cc list, which now holds carl.
        tabs.setCurrentTab(1);
        assertEquals("[carl@example.test]", rows(list).toString());

        // Back returns RESULT_OK, with the edited lists in the result intent.
        edit.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result goes back through compose's own started intent, parcelled as a real delivery
        // would be.
        shadowOf(compose).receiveResult(started.intent, Activity.RESULT_OK, delivered(shadowOf(edit).getResultIntent()));
        // Compose's chip views read back the edited lists, one holding only erin and the other
        // only carl.
        assertEquals("[erin@example.test]", RecipientChipsTest.chips((ViewGroup) compose.findViewById(2131755206)).toString());
        assertEquals("[carl@example.test]", RecipientChipsTest.chips((ViewGroup) compose.findViewById(2131755212)).toString());
    }

    @Test
    public void theChosenTabAndItsListStayWhenTheScreenIsRecreated() throws Exception {
        MessageCompose compose = mRecipients.startCompose();
        RecipientChipsTest.enter(compose, "carl@example.test");
        compose.findViewById(R.id.to_chip_area).performClick();
        Intent intent = delivered(shadowOf(compose).getNextStartedActivityForResult().intent);
        ActivityController<EditChipsActivity> controller =
                Robolectric.buildActivity(EditChipsActivity.class, intent).setup();
        ((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // recreate replaces the instance and restores its saved state, which is why the activity
        // is fetched again from the controller.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        EditChipsActivity edit = controller.get();
        assertEquals(1, ((TabHost) edit.findViewById(android.R.id.tabhost)).getCurrentTab());
        // The second tab's list is empty, since only one address was entered and it went to the
        // first tab.
        assertEquals("[]", rows((ListView) edit.findViewById(R.id.add_recepient_list_view)).toString());
    }
}
