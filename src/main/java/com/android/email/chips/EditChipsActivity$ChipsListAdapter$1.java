/*
 * Checkbox listener for one recipient row that adds or removes the row's Address, read from the
 * checkbox tag, in the current tab's checked list, then lets the activity start, refresh or end
 * selection mode.
 */
package com.android.email.chips;

import android.widget.CompoundButton;

import com.android.emailcommon.mail.Address;

import java.util.ArrayList;

class EditChipsActivity$ChipsListAdapter$1 implements CompoundButton.OnCheckedChangeListener {
    final EditChipsActivity$ChipsListAdapter adapter;

    EditChipsActivity$ChipsListAdapter$1(EditChipsActivity$ChipsListAdapter editChipsActivity$ChipsListAdapter) {
        this.adapter = editChipsActivity$ChipsListAdapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Address entry = (Address) buttonView.getTag();
        ArrayList list = this.adapter.activity.getCurrentCheckedList();
        if (list != null) {
            // The contains checks keep each Address in the list at most once, so a repeated call
            // with the same state changes nothing.
            if (isChecked && !list.contains(entry)) {
                list.add(entry);
            } else if (!isChecked && list.contains(entry)) {
                list.remove(entry);
            }
            this.adapter.activity.toggleSelectionMode();
        }
    }
}
