/*
 * Works out which account to open and opens it. The id lookup runs off the main thread, then the
 * result opens that account through Welcome and finishes the chooser.
 */
package com.android.email.activity.setup;

import android.os.AsyncTask;

import com.android.email.activity.Welcome;
import com.android.emailcommon.provider.Account;

class AccountSetupChooser$OpenMessageListTask extends AsyncTask {

	final AccountSetupChooser chooser;
	
	private AccountSetupChooser chooserActivity = null;
    private long accountId = -1;

    public AccountSetupChooser$OpenMessageListTask(AccountSetupChooser chooser, AccountSetupChooser chooserActivity, long accountId) {
		this.chooser = chooser;
    	this.chooserActivity = chooserActivity;
        this.accountId = accountId;
    }

    /**
     * Keeps the given id only if the account still exists and otherwise falls back to the default
     * account id; e.g. id 42 with no stored account becomes the default id, and a null activity
     * gives -1.
     */
    protected Long doInBackground(Void... params) {
        long intValue;
        if (chooserActivity == null) {
            intValue = -1;
        } else {
        	intValue = accountId;
            if (intValue != -1) {
            	Account account = Account.restoreAccountWithId(chooserActivity, accountId);
                if (account == null) {
                    intValue = -1;
                }
            }
            if (intValue == -1) {
            	intValue = Account.getDefaultAccountId(chooserActivity);
            }
        }
        return Long.valueOf(intValue);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The task is declared with raw types, so the framework calls these Object overloads,
        // which cast and forward to the typed versions.
        return doInBackground((Void[]) params);
    }

    protected void onPostExecute(Long result) {
        if (chooserActivity != null) {
            long intValue = result != null?result.longValue():-1L;
            Welcome.openAccount(chooserActivity, intValue);
            chooserActivity.finish();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((Long) result);
    }
}
