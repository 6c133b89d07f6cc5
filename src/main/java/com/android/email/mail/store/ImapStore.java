/*
 * Connecting is done by ServerStore under the protocol "imap". This subclass only wraps each
 * folder that is listed or opened in an ImapFolder.
 */
package com.android.email.mail.store;

import android.content.Context;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.provider.Account;

/**
 * An IMAP server's folders.
 */
public class ImapStore extends ServerStore {

    ImapStore(Account account, Context context) {
        super(account, context, "imap");
    }

    public static Store newInstance(Account account, Context context) {
        return new ImapStore(account, context);
    }

    @Override
    Folder newFolder(jakarta.mail.Folder folder) {
        return new ImapFolder(folder);
    }
}
