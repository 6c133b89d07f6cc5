package com.android.email.activity.setup;

import android.content.Context;
import android.os.AsyncTask;

import com.android.email.Controller;
import com.android.email.Controller$Result;
import com.android.email.Email;
import com.android.email.provider.DBHelper;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

/**
 * Saves the new account with its servers through the provider, adds it to the system's accounts,
 * then has its folders read from the server; with them known, the account is watched for new mail
 * (the mail check and the new-mail notification) as the app's start watches the others.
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
        final Controller controller = Controller.getInstance(mContext);
        controller.addResultCallback(new Controller$Result() {
            @Override
            public void updateMailboxListCallback(MessagingException result, long accountId, int progress) {
                if (accountId == mAccount.mId && (result != null || progress == 100)) {
                    controller.removeResultCallback(this);
                    Email.updateServices(mContext);
                }
            }
        });
        controller.updateMailboxList(mAccount.mId);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.onAccountSaved();
    }
}
