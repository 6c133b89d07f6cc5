/*
 * Negative-button listener of the Gmail alert dialog; its click handler is empty, so pressing the
 * button only closes the dialog and starts no setup.
 */
package com.android.email.activity.setup;

import android.content.DialogInterface;

class AccountSetupChooser$GmailAlertDialogFragment$1 implements DialogInterface.OnClickListener {
	final AccountSetupChooser$GmailAlertDialogFragment fragment;

	AccountSetupChooser$GmailAlertDialogFragment$1(AccountSetupChooser$GmailAlertDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
