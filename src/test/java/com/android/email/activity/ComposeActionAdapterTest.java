/*
 * Builds ComposeActionAdapter on the running application with the action-type row layout, then
 * checks one inflated row and one action string.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.android.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposeActionAdapterTest {
    /** The row layout and the action labels come from the app's compiled resources. */
    @Test
    public void rowsShowTheActionLabels() {
        ComposeActionAdapter adapter = new ComposeActionAdapter(
                RuntimeEnvironment.getApplication(), R.layout.dialog_compose_actiontype_item);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Position 1 is the reply-all entry; with no view to reuse, a new row is inflated under
        // the parent.
        View row = adapter.getView(1, null, parent);
        assertEquals("Reply all", ((TextView) row.findViewById(R.id.actionType)).getText().toString());
        // The default indicator is gone for this row.
        assertEquals(View.GONE, row.findViewById(R.id.defaultIndicator).getVisibility());
        // Position 2 maps to the forward intent action.
        assertEquals("com.teltario.email.intent.action.FORWARD", adapter.getAction(2));
    }
}
