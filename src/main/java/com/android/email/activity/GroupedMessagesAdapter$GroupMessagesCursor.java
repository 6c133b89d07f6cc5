package com.android.email.activity;

import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Grouped cursor that also carries all message ids of its groups and the row positions
 * keyed by grouping value.
 */
public class GroupedMessagesAdapter$GroupMessagesCursor extends GroupedMessagesAdapter$MessagesCursor {
    /**
     * Every message id of every group, parsed from column 16. selectAll copies this set as a
     * whole.
     */
    public final HashSet groupedIds;
    /**
     * Maps grouping value to row position. A null value is stored under "", and a later row with
     * the same value replaces an earlier one.
     */
    public final HashMap positionsByValue;

    GroupedMessagesAdapter$GroupMessagesCursor(Cursor cursor, long[] messageIds, boolean hasAccount,
            Account account, Mailbox mailbox, boolean easAccount, boolean imapAccount,
            boolean syncable, int accountCount, HashSet groupedIds, HashMap positionsByValue) {
        super(cursor, messageIds, hasAccount, account, mailbox, easAccount, imapAccount, syncable,
                accountCount);
        this.groupedIds = groupedIds;
        this.positionsByValue = positionsByValue;
    }
}
