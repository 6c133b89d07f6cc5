/*
 * Shows an alert telling the user that an account is already present, with the account name in the
 * message. newInstance stores the name in the fragment's arguments, and onCreateDialog reads it
 * back under the same key to format the message. The OK button only dismisses the dialog. onStart
 * and onStop report the dialog's visible period to TrackerManager.
 */
package com.android.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.email.R;
import com.teltario.analytics.GATracker.TrackerName;
import com.teltario.analytics.TrackerManager;

/**
 * Simple dialog to notify the users that account is already added
 */
public class DuplicateAccountDialogFragment extends DialogFragment {
    /**
     * The name goes into the arguments bundle, which the framework restores when it recreates the
     * fragment, so the dialog can be rebuilt without this factory.
     */
    public static DuplicateAccountDialogFragment newInstance(String accountName) {
        DuplicateAccountDialogFragment dialog = new DuplicateAccountDialogFragment();
        Bundle b = new Bundle();
        b.putString("NoteDialogFragment.AccountName", accountName);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceStage) {
        Context context = getActivity();
        // The key must match the one written in newInstance, or the message gets a null name.
        String accountName = getArguments().getString("NoteDialogFragment.AccountName");
        final AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.dialog_duplicate_account_title)
                .setMessage(context.getString(R.string.dialog_duplicate_account_message, accountName))
                .setPositiveButton(R.string.okay_action,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DuplicateAccountDialogFragment.this.dismiss();
                            }
                        });
        return b.create();
    }

    /**
     * onStart and onStop bracket the visible period with a matching activityStart and activityStop
     * for the same tracker.
     */
    @Override
    public void onStart() {
        super.onStart();
        TrackerManager.activityStart(getActivity(), TrackerName.DailyUse);
    }

    @Override
    public void onStop() {
        super.onStop();
        TrackerManager.activityStop(getActivity(), TrackerName.DailyUse);
    }
}
