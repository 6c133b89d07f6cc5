/*
 * Holds the checkbox and two text views of one row so that a recycled row is rebound without new
 * lookups.
 */
package com.android.email.chips;

import android.widget.CheckBox;
import android.widget.TextView;

class EditChipsActivity$ViewHolder {
    final EditChipsActivity activity;
    CheckBox checkBox;
    TextView recipientAddress;
    TextView recipientName;

    EditChipsActivity$ViewHolder(EditChipsActivity editChipsActivity) {
        this.activity = editChipsActivity;
    }
}
