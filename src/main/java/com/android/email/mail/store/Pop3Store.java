package com.android.email.mail.store;

import android.content.Context;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.provider.Account;

/**
 * A POP3 server: one folder, the inbox, whose messages can be read and deleted.
 */
public class Pop3Store extends ServerStore {

    Pop3Store(Account account, Context context) {
        super(account, context, "pop3");
    }

    public static Store newInstance(Account account, Context context) {
        return new Pop3Store(account, context);
    }

    @Override
    Folder newFolder(jakarta.mail.Folder folder) {
        return new Pop3Folder(folder);
    }
}
