package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

/**
 * An Exchange ActiveSync account's store. Its mail is synchronized by the Exchange service, not
 * through folders here, so it offers none and refuses a settings check.
 */
public class ExchangeStore extends Store {

    ExchangeStore(Account account, Context context) {
        this.account = account;
        this.mContext = context;
    }

    public static Store newInstance(Account account, Context context) {
        return new ExchangeStore(account, context);
    }

    @Override
    public Bundle getStoreInfo() throws MessagingException {
        throw new MessagingException(MessagingException.UNSPECIFIED_EXCEPTION,
                "Exchange ActiveSync is not handled by this store");
    }
}
