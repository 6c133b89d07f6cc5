/*
 * Shows a progress dialog from a retained DialogFragment. newInstance stores the title, message,
 * indeterminate and cancelable flags in the fragment's arguments, and onCreateDialog reads them
 * back each time the dialog is built. setRetainInstance in onCreate keeps the fragment across
 * activity recreation, which onDismiss checks.
 */
package com.android.email.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(final CharSequence title,
            final CharSequence message, final boolean indeterminate,
            final boolean cancelable) {
        ProgressDialogFragment f = new ProgressDialogFragment();

        // The arguments Bundle is kept with the fragment and handed back when the framework
        // recreates it, so the values survive recreation.
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        args.putBoolean("indeterminate", indeterminate);
        args.putBoolean("cancelable", cancelable);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same fragment object is kept when the activity is recreated, so getRetainInstance is
        // true in onDismiss.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // For a retained instance, the dialog's dismiss message is cleared so dismissal posts
        // nothing further. The base class handler is then invoked.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence title = getArguments().getCharSequence("title");
        CharSequence message = getArguments().getCharSequence("message");
        boolean indeterminate =
                getArguments().getBoolean("indeterminate");
        boolean cancelable = getArguments().getBoolean("cancelable");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        // When cancelable is false, both a touch outside and the back key leave the dialog open.
        dialog.setCanceledOnTouchOutside(cancelable);
        setCancelable(cancelable);
        return dialog;
    }
}
