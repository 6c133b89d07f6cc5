/*
 * Action-mode callback for multi-selection. It stores the mode on the activity, inflates the
 * action menu and keeps the title showing the checked count. It applies move or delete to the
 * checked recipients of the current tab. Each click, and the end of the mode, clears the selection
 * through resetSelection.
 */
package com.android.email.chips;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

class EditChipsActivity$SelectionModeCallback implements ActionMode.Callback {
    final EditChipsActivity activity;

    EditChipsActivity$SelectionModeCallback(EditChipsActivity editChipsActivity) {
        this.activity = editChipsActivity;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2131755566:
                this.activity.moveCheckedTo(this.activity.toEntries);
                break;
            case 2131755567:
                this.activity.moveCheckedTo(this.activity.ccEntries);
                break;
            case 2131755568:
                this.activity.moveCheckedTo(this.activity.bccEntries);
                break;
            // Only deletion changes the total across the three lists, so only this branch
            // refreshes the title; moves keep the count.
            case 2131755569:
                this.activity.getCurrentRecipients().removeAll(this.activity.getCurrentCheckedList());
                this.activity.updateTitle();
                break;
        }
        // resetSelection finishes the action mode, and the platform then calls onDestroyActionMode
        // below.
        this.activity.resetSelection();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        this.activity.actionMode = actionMode;
        this.activity.getTheme().applyStyle(2131361889, true);
        this.activity.getMenuInflater().inflate(2131689474, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        this.activity.actionMode = null;
        this.activity.selectionModeCallback = null;
        // When the finish came from a click, this runs a second time; actionMode is already null,
        // so resetSelection only clears the lists and does not recurse.
        this.activity.resetSelection();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        int checkedCount = this.activity.getCheckedCount();
        // The count is summed over all three checked lists, and the number is passed both to
        // choose the plural form and as the format argument.
        this.activity.actionMode.setTitle(this.activity.getResources().getQuantityString(2131230728, checkedCount, new Object[]{Integer.valueOf(checkedCount)}));
        // Hide the "move to" action for the list currently shown.
        switch (this.activity.mode) {
            case TO_MODE:
                menu.findItem(2131755566).setVisible(false);
                break;
            case CC_MODE:
                menu.findItem(2131755567).setVisible(false);
                break;
            case BCC_MODE:
                menu.findItem(2131755568).setVisible(false);
                break;
        }
        return true;
    }
}
