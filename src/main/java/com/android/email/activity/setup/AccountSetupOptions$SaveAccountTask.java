package com.android.email.activity.setup;

import android.content.Context;
import android.os.AsyncTask;

import com.android.email.Controller;
import com.android.email.provider.DBHelper;
import com.android.emailcommon.provider.Account;

/**
 * Saves the new account with its servers through the provider, adds it to the system's accounts,
 * then has its folders read from the server.
 */
class AccountSetupOptions$SaveAccountTask extends AsyncTask<Void, Void, Void> {
    final AccountSetupOptions activity;
    private final Context mContext;
    private final Account mAccount;

    AccountSetupOptions$SaveAccountTask(AccountSetupOptions activity, Account account) {
        this.activity = activity;
        mContext = activity.getApplicationContext();
        mAccount = account;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mAccount.save(mContext);
        DBHelper.registerAccountManagerAccount(mContext, mAccount.mEmailAddress,
                mAccount.getRecvAuth(mContext).mPassword);
        Controller.getInstance(mContext).updateMailboxList(mAccount.mId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.onAccountSaved();
    }
}
