/*
 * Asks whether to save or discard a message being composed when the user backs out. The hosting
 * activity must implement Callback, because clicks are forwarded to it by a cast.
 */
package com.android.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.email.R;

public class ComposeBackkeyDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface Callback {
        void onDiscard();

        void onSave();
    }

    public static ComposeBackkeyDialog newInstance() {
        return new ComposeBackkeyDialog();
    }

    private Callback getCallback() {
        return (Callback) getActivity();
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // The neutral button is discard and the positive one is save; the negative button has no
        // listener and only closes the dialog.
        if (which == -3) {
            getCallback().onDiscard();
        } else if (which == -1) {
            getCallback().onSave();
        }
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Resources resources = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resources.getString(R.string.backkey_dialog_title)).setIconAttribute(16843605).setMessage(resources.getString(R.string.backkey_dialog_message)).setPositiveButton(R.string.backkey_save, this).setNegativeButton(R.string.backkey_cancel, null).setNeutralButton(R.string.backkey_discard, this);
        return builder.create();
    }
}
