package com.android.email.activity.setup;

import android.content.Context;
import android.os.AsyncTask;

import com.android.email.mail.SmtpSender;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

/**
 * Logs in to the account's servers that the mode names, off the main thread; the result is the
 * refusal, or null.
 */
class AccountCheckSettingsFragment$CheckTask extends AsyncTask<Void, Void, MessagingException> {
    final AccountCheckSettingsFragment fragment;
    private final Context mContext;
    private final int mMode;
    private final Account mAccount;

    AccountCheckSettingsFragment$CheckTask(AccountCheckSettingsFragment fragment, Context context,
            int mode, Account account) {
        this.fragment = fragment;
        mContext = context;
        mMode = mode;
        mAccount = account;
    }

    @Override
    protected MessagingException doInBackground(Void... params) {
        try {
            if ((mMode & (1 | 4)) != 0) {
                // A saved account's store is cached connected: drop it, so the check logs in anew
                if (!mAccount.isTemporary()) {
                    Store.removeStore(mAccount, mContext);
                }
                Store store = Store.getStore(mAccount, mContext);
                if (store == null) {
                    throw new MessagingException(1, "No incoming server");
                }
                store.getStoreInfo();
            }
            if ((mMode & 2) != 0) {
                new SmtpSender(mContext, mAccount).checkSettings();
            }
            return null;
        } catch (MessagingException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(MessagingException result) {
        fragment.onCheckDone(result);
    }
}
