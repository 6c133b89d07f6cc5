/*
 * Loads the message list in the background for grouping modes. It picks the content URI and
 * projection from the grouping type, then attaches mailbox, account and id data to the result.
 * loadInBackground sets the selection, its arguments and the sort order, lets the superclass run
 * the query, and passes the cursor to decorateCursor. decorateCursor resolves the mailbox and its
 * account, counts all accounts, and then calls buildGroupCursor for an 18-column grouped result or
 * wrapCursor for anything else. The list context values are copied into final fields at
 * construction, so a changed context needs a new loader.
 */
package com.android.email.activity;

import android.content.Context;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.net.Uri;

import com.android.email.MessageListContext;
import com.android.email.data.ThrottlingCursorLoader;
import com.android.email.utils.Utils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.MessageFilter;
import com.teltario.analytics.EventSender;

import java.util.HashMap;
import java.util.HashSet;

class GroupedMessagesAdapter$GroupingCursorLoader extends ThrottlingCursorLoader {
    protected final Context mContext;
    private final long mAccountId;
    private final long mailboxId;
    private final String groupingValue;
    private final MessageFilter filter;
    private final int sortType;
    private final int groupingType;
    private final boolean isGroupCursor;
    private Uri contentUri; // for error logging

    /**
     * Groupings 1 and 4 select a grouped URI and an 18-column projection. Every other grouping
     * uses the plain message URI and the 13-column projection. Selection and sort order are left
     * null here and are filled in by loadInBackground.
     */
    public GroupedMessagesAdapter$GroupingCursorLoader(Context context, MessageListContext listContext, int messageCount) {
        super(context, GroupedMessagesAdapter.getContentUri(listContext.getGroupingType(), listContext.getSortType()), GroupedMessagesAdapter.getProjection(listContext.getGroupingType()), null, null, null);
        this.contentUri  = GroupedMessagesAdapter.getContentUri(listContext.getGroupingType(), listContext.getSortType()); // for error logging
        mContext = context;
        mAccountId = listContext.mAccountId;
        mailboxId = listContext.getMailboxId();
        groupingValue = listContext.getGroupingValue();
        groupingType = listContext.getGroupingType();
        filter = listContext.getMessageFilter();
        sortType = listContext.getSortType();
        // Fixed to false, so loadInBackground takes Utils.buildOrderBy and the error report shows
        // false.
        this.isGroupCursor = false;
        // A non-positive limit becomes 0; otherwise one extra row is requested.
        if (messageCount <= 0) {
            mMessageCount = 0;
        } else {
            // For example a limit of 50 is stored as 51, while 0 or -3 are stored as 0.
            mMessageCount = messageCount + 1;
        }
    }

    /**
     * Row limit passed to the order-by builders in loadInBackground.
     */
    private final int mMessageCount;

    /**
     * Wraps a non-grouped result; decorateCursor supplies the row ids from
     * SingleChildAdapterV2.readIds.
     */
    protected Cursor wrapCursor(Cursor cursor, long[] messageIds, boolean hasAccount,
            Account account, Mailbox mailbox, boolean easAccount, boolean imapAccount,
            boolean syncable, int accountCount) {
        return new GroupedMessagesAdapter$MessagesCursor(cursor, messageIds, hasAccount, account, mailbox, easAccount, imapAccount,
                syncable, accountCount);
    }

    /**
     * Walks the grouped cursor once and fills three collections. Each row's _id (column 0) goes
     * into messageIds at its row position. Every member id from column 16 goes into groupedIds.
     * For groupings 1 and 4, each group value is mapped to its row position. If the cursor is null
     * or closed, all three stay null and the cursor is still wrapped.
     */
    protected Cursor buildGroupCursor(Cursor cursor, boolean hasAccount,
            Account account, Mailbox mailbox, boolean easAccount, boolean imapAccount,
            boolean syncable, int accountCount) {
        HashSet groupedIds = null;
        GroupedMessagesAdapter$GroupMessagesCursor messagesCursor = null;
        long[] messageIds = null;
        HashMap positionsByValue = null;

        try {
            // Column whose value is mapped to the row position of its group.
            int column = -1;
            switch (groupingType) {
            case 1:
                // Column 5 holds threadTopic in the thread projection; column 3 holds displayName
                // in the subject projection.
                column = 5;
                break;
            case 4:
                column = 3;
                break;
            }
            if (cursor != null && !cursor.isClosed()) {
                int count = cursor.getCount();
                messageIds = new long[count];
                groupedIds = new HashSet();
                positionsByValue = new HashMap();
                // Rewinds first, so the first moveToNext lands on row 0 even if the cursor was
                // already moved.
                cursor.moveToPosition(-1);
                int p;
                while (cursor.moveToNext()) {
                    p = cursor.getPosition();
                    if (p >= 0 && p < count) {
                        messageIds[p] = cursor.getLong(0);
                    }
                    // Column 16 is GROUP_CONCAT(_id). For example "12,15,19" adds three ids, and
                    // the set keeps each id once across groups.
                    for (String id : cursor.getString(16).split(",")) {
                        groupedIds.add(Long.parseLong(id));
                    }
                    if (column > 0) {
                        if (cursor.getString(column) != null) {
                            // A repeated value keeps the last row position seen; a null value is
                            // stored under the empty string key.
                            positionsByValue.put(cursor.getString(column), p);
                        } else {
                            positionsByValue.put("", p);
                        }
                    }
                }
            }
            messagesCursor = new GroupedMessagesAdapter$GroupMessagesCursor(cursor, messageIds, hasAccount,
                    account, mailbox, easAccount, imapAccount, syncable, accountCount, groupedIds, positionsByValue);
        } catch (IllegalStateException e) {
            // Report the failure with its context before rethrowing it.
            String domain = (account == null) ? null
                    : ((account.mEmailAddress.indexOf('@') > -1) ? account.mEmailAddress
                    .substring(account.mEmailAddress.indexOf('@')) : account.mEmailAddress);
            // The report adds the URI, the account address from its '@' onward (or the whole
            // address when there is no '@'), the protocol flags, the account count, and the
            // cursor's row count, column count and window. The cursor is closed before the
            // exception is rethrown with that text.
            StringBuilder sb = new StringBuilder(e.toString());
            sb.append(". Uri:" + contentUri.toString());
            sb.append(", domain:" + domain);
            sb.append(", isGroupCursor:" + isGroupCursor);
            sb.append(", isEASAccount:" + easAccount);
            sb.append(", isImapAccount:" + (account != null && account.isImapAccount(mContext)));
            sb.append(", countTotalAccounts:" + accountCount);
            sb.append(", cursor count(row):" + cursor.getCount());
            sb.append(", cursor count(col):" + cursor.getColumnCount());
            sb.append(", windowPtr:"
                    + new CrossProcessCursorWrapper(cursor)
                            .getWindow().toString());
            EventSender.sendIllegalStateException(mContext,
                    EventSender.IllegalStateException.GROUPMESSAGE_ADAPTER, sb.toString());
            cursor.close();
            throw new IllegalStateException(sb.toString());
        }

        return messagesCursor;
    }

    /**
     * When the mailbox row is missing, or its account cannot be restored, account and mailbox end
     * up null and every flag stays false. IMAP stays true only when isImapAccount is true and the
     * protocol type check passes.
     */
    private Cursor decorateCursor(Cursor cursor) {
        boolean hasAccount = false;
        Account account = null;
        Mailbox mailbox = null;
        boolean easAccount = false;
        boolean imapAccount = false;
        boolean syncable = false;
        if (mailboxId >= 0) {
            mailbox = Mailbox.restoreMailboxWithId(
                    mContext, mailboxId);
            if (mailbox != null) {
                account = Account.restoreAccountWithId(mContext, mailbox.mAccountKey);
                if (account != null) {
                    hasAccount = true;
                    easAccount = account.isEasAccount(mContext);
                    imapAccount = account.isImapAccount(mContext);
                    if (imapAccount) {  // protocol type -3 is not treated as IMAP
                        imapAccount = ((account.getProtocolType() == -3)? false :true);
                    }
                    syncable = Mailbox.isSyncable(
                            mContext, mailboxId);
                } else {
                    mailbox = null;
                }
            }
        } else {
            // No single mailbox behind a negative id.
            hasAccount = true;
            imapAccount = false;
        }
        // Counted on every load, including loads where no mailbox is resolved.
        int accountCount = EmailContent.count(mContext,
                Account.CONTENT_URI);
        // 18 columns marks a grouped projection (groupings 1 and 4). The 13-column message
        // projection, used here by other groupings such as 2 and 5, goes through wrapCursor
        // instead.
        return (cursor.getColumnCount() == 18) ?
                buildGroupCursor(cursor, hasAccount, account, mailbox, easAccount, imapAccount, syncable, accountCount) :
                    wrapCursor(cursor, SingleChildAdapterV2.readIds(cursor), hasAccount, account, mailbox,
                            easAccount, imapAccount, syncable, accountCount);
    }

    /**
     * Selection, arguments and sort order are set before super.loadInBackground because the
     * superclass query reads them. For groupings 2 and 5 the grouping clause narrows the rows to
     * one threadTopic or displayName value; for any other grouping it adds nothing.
     */
    @Override
    public Cursor loadInBackground() {
        // Build URI and selection
        StringBuilder sb = new StringBuilder(EmailContent$Message.buildMessageListSelection(mContext, mAccountId, mailboxId));
        sb.append(GroupedMessagesAdapter.buildGroupingClause(this.groupingType, this.groupingValue));
        if (filter != null) {
            sb.append(GroupedMessagesAdapter.buildSearchSelection(filter));
        }
        setSelection(sb.toString());
        setSelectionArgs(EmailContent$Message.buildMessageListSelectionArgs(mContext, mAccountId, mailboxId));
        setSortOrder((this.isGroupCursor) ? Utils.buildGroupedOrderBy(this.groupingType, sortType, mMessageCount) : Utils.buildOrderBy(this.groupingType, sortType, mMessageCount));

        return decorateCursor(super.loadInBackground());
    }
}
