/*
 * Carries the refusal text in its arguments, so a recreated dialog shows the same message, and
 * keeps the AccountCheckSettingsFragment that opened it as its target; pressing OK hands result 1
 * (failed) to that fragment, whose reportResult leaves the check and passes the failure on to the
 * server form or the activity.
 */
package com.android.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.email.R;

/**
 * Shows why the server refused the settings; OK goes back to the form.
 */
public class AccountCheckSettingsFragment$ErrorDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    private static final String ARG_MESSAGE = "message";

    static AccountCheckSettingsFragment$ErrorDialogFragment newInstance(
            AccountCheckSettingsFragment target, String message) {
        AccountCheckSettingsFragment$ErrorDialogFragment f =
                new AccountCheckSettingsFragment$ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        f.setArguments(args);
        f.setTargetFragment(target, 0);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so the dialog ends only through its one button, and that button is what
        // reports the failure.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.account_setup_failed_dlg_title)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismissAllowingStateLoss();
        AccountCheckSettingsFragment target = (AccountCheckSettingsFragment) getTargetFragment();
        // Skipped when the check fragment is gone or no longer added, since reportResult pops the
        // back stack through that fragment's manager and reads its activity.
        if (target != null && target.isAdded()) {
            target.reportResult(1);
        }
    }
}
