/*
 * Confirmation dialog that the chooser shows when an OAuth provider may not start directly. It
 * keeps the chosen account type and a chooser reference. The positive button's listener uses both
 * to build and launch the setup, and the negative one does nothing.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class AccountSetupChooser$GmailAlertDialogFragment extends DialogFragment {

	AccountSetupChooser chooser;
	
    AccountSetupChooser$AccountType accountType;

    public AccountSetupChooser$GmailAlertDialogFragment(AccountSetupChooser chooser, AccountSetupChooser$AccountType accountType) {
        this.chooser = chooser;
		this.accountType = accountType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AccountSetupChooser or this cast throws; the positive listener reads
        // this field when clicked.
        this.chooser = (AccountSetupChooser) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the accountType passed to the constructor survives a
        // configuration change; the chooser is refreshed in onAttach.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(2131165677)).setMessage(getString(2131165678)).setPositiveButton(17039370, new AccountSetupChooser$GmailAlertDialogFragment$2(this)).setNegativeButton(17039360, new AccountSetupChooser$GmailAlertDialogFragment$1(this));
        return builder.create();
    }
}
