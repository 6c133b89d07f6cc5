/*
 * Message cursor that also holds the mailbox searched and the number of results from the remote
 * search. getSearchCount returns -1 when the search threw, because the loader then keeps its
 * initial value and passes it in.
 */
package com.android.email.activity;

import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

public class GroupedMessagesAdapter$SearchResultsCursor extends GroupedMessagesAdapter$MessagesCursor {
    private final int searchCount;
    private final Mailbox searchMailbox;

    GroupedMessagesAdapter$SearchResultsCursor(Cursor cursor, long[] messageIds, boolean hasMailboxes,
            Account account, Mailbox mailbox, boolean easAccount, boolean imapAccount, boolean syncable,
            int accountCount, final Mailbox searchMailbox, int count) {
        super(cursor, messageIds, hasMailboxes, account, mailbox, easAccount, imapAccount, syncable, accountCount);
        this.searchMailbox = searchMailbox;
        this.searchCount = count;
    }

    public int getSearchCount() {
        return searchCount;
    }
}
