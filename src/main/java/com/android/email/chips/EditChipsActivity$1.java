/*
 * Drag callback that reorders the recipient list of the tab on screen when a row is dropped, then
 * refreshes that tab's adapter.
 */
package com.android.email.chips;

import com.android.emailcommon.mail.Address;
import com.teltario.commonui.swipeablelistview.SwipeableListView$DragListener;

class EditChipsActivity$1 implements SwipeableListView$DragListener {
    final EditChipsActivity activity;

    EditChipsActivity$1(EditChipsActivity editChipsActivity) {
        this.activity = editChipsActivity;
    }

    @Override
    public void onDragStarted(int position) {
    }

    // Moves the dragged recipient to its drop position in the current list.
    @Override
    public void onItemMoved(int mFromPosition, int mToPosition) {
        Address mAddress = (Address) this.activity.getCurrentRecipients().get(mFromPosition);
        // The item is removed before it is inserted, so the target index counts positions after
        // removal: moving 0 to 2 in [a,b,c] gives [b,c] and then [b,c,a].
        this.activity.getCurrentRecipients().remove(mFromPosition);
        this.activity.getCurrentRecipients().add(mToPosition, mAddress);
        this.activity.getCurrentAdapter().notifyDataSetChanged();
    }
}
