/*
 * Wraps a message cursor and carries the data resolved for one load: the message id of each row,
 * the mailbox and its account when found, their protocol and sync flags, and the total account
 * count. Every field except imapAccount is final and is set once by the constructor.
 */
package com.android.email.activity;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

public class GroupedMessagesAdapter$MessagesCursor extends CursorWrapper {
    public final long[] messageIds;
    public final boolean hasAccount;
    public final Account account;
    public final Mailbox mailbox;
    public final int accountCount;
    public boolean imapAccount;
    public final boolean easAccount;
    public final boolean syncable;

    GroupedMessagesAdapter$MessagesCursor(Cursor cursor, long[] messageIds, boolean hasAccount,
            Account account, Mailbox mailbox, boolean easAccount, boolean imapAccount,
            boolean syncable, int accountCount) {
        super(cursor);
        this.messageIds = messageIds;
        this.hasAccount = hasAccount;
        this.account = account;
        this.mailbox = mailbox;
        this.easAccount = easAccount;
        this.imapAccount = imapAccount;
        this.syncable = syncable;
        this.accountCount = accountCount;
    }
}
