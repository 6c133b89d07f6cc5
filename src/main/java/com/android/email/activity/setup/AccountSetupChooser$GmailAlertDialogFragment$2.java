/*
 * Positive-button listener of the Gmail alert dialog: it builds the OAuth setup intent through the
 * chooser, stores the provider's suffixes in SetupData, and starts the intent only when one came
 * back.
 */
package com.android.email.activity.setup;

import android.content.DialogInterface;
import android.content.Intent;

class AccountSetupChooser$GmailAlertDialogFragment$2 implements DialogInterface.OnClickListener {
	final AccountSetupChooser$GmailAlertDialogFragment fragment;

	AccountSetupChooser$GmailAlertDialogFragment$2(AccountSetupChooser$GmailAlertDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = fragment.chooser.createAccountSetupIntent(fragment.accountType);
		SetupData.setAccountList(fragment.accountType.suffixes);
		// createAccountSetupIntent returns null when it had to request the contacts permissions
		// instead.
		if (intent != null) {
			fragment.startActivity(intent);
		}
	}
}
