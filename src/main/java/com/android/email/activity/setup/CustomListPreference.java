package com.android.email.activity.setup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose open dialog its screen can save and bring back when it is recreated.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The open dialog's state, to be given back to restoreDialogState. */
    public Bundle getDialogState() {
        return getDialog().onSaveInstanceState();
    }

    /** Opens the dialog again as it was saved. */
    public void restoreDialogState(Bundle state) {
        showDialog(state);
    }

    public void dismiss() {
        getDialog().dismiss();
    }
}
