/*
 * Asks the user to confirm deleting one or more messages and reports a confirmation through
 * Callback. newInstance stores the message count in the fragment arguments, so it survives
 * recreation, and onCreateDialog reads it back to choose the plural wording.
 */
package com.android.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.email.R;

public class DeleteMessageConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface Callback {
        void onDeleteConfirmed();
    }

    private Callback getCallback() {
        // A target fragment, when one was set in newInstance, receives the callback; otherwise the
        // hosting activity does. Whichever receives it must implement Callback or the cast fails.
        Fragment target = getTargetFragment();
        return target != null ? (Callback) target : (Callback) getActivity();
    }

    public static DeleteMessageConfirmationDialog newInstance(int messageCount, Fragment target) {
        DeleteMessageConfirmationDialog dialog = new DeleteMessageConfirmationDialog();
        Bundle b = new Bundle();
        b.putInt("count_messages", messageCount);
        dialog.setArguments(b);
        if (target != null) {
            dialog.setTargetFragment(target, 0);
        }
        return dialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive (OK) button confirms; cancel has no listener and just closes the
        // dialog.
        if (which == -1) {
            getCallback().onDeleteConfirmed();
        }
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int messageCount = getArguments().getInt("count_messages");
        Context context = getActivity();
        Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // getQuantityString picks the plural form for the count, so 1 gives the singular message
        // and 5 the plural one.
        builder.setTitle(res.getString(R.string.delete_message_title)).setIconAttribute(16843605).setMessage(res.getQuantityString(R.plurals.delete_message_dialog_message, messageCount)).setPositiveButton(R.string.okay_action, this).setNegativeButton(R.string.cancel_action, null);
        return builder.create();
    }
}
