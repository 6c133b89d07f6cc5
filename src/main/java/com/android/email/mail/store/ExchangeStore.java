package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.exchange.EasSyncService;

/**
 * An Exchange ActiveSync account's store. Its mail is synchronized by the Exchange sync code
 * (EasSyncService), not through folders here, so it offers none; a settings check logs in to the
 * server and agrees on the protocol version, which the account keeps.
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
        String version = new EasSyncService(mContext, account).checkSettings();
        account.mProtocolVersion = version;
        Bundle bundle = new Bundle();
        bundle.putString("protocol", "eas");
        bundle.putString("protocolVersion", version);
        return bundle;
    }
}
