/*
 * Loads the plain, ungrouped message list for a list context. loadInBackground builds the
 * selection from the account and mailbox plus an optional search filter, sets its arguments and
 * sort order, runs the superclass query, and decorates the result with mailbox and account data.
 * wrapCursor is the hook a subclass overrides to return its own cursor type; decorateCursor calls
 * it after the query has finished.
 */
package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;

import com.android.email.MessageListContext;
import com.android.email.data.ThrottlingCursorLoader;
import com.android.email.utils.Utils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.MessageFilter;

class GroupedMessagesAdapter$MessagesCursorLoader extends ThrottlingCursorLoader {
    protected final Context mContext;
    private final long mAccountId;
    private final long mailboxId;
    private final MessageFilter filter;
    private final int sortType;
    private final int groupingType;
    private final int mMessageCount;

    public GroupedMessagesAdapter$MessagesCursorLoader(Context context, MessageListContext listContext, int messageCount) {
        // The sort order given here is replaced by setSortOrder on each loadInBackground.
        super(context, EmailContent$Message.CONTENT_URI, GroupedMessagesAdapter.messageProjection, null, null, "timeStamp DESC, _id DESC");
        mContext = context;
        mAccountId = listContext.mAccountId;
        mailboxId = listContext.getMailboxId();
        filter = listContext.getMessageFilter();
        sortType = listContext.getSortType();
        groupingType = listContext.getGroupingType();
        // A non-positive limit becomes 0; otherwise one extra row is requested.
        if (messageCount <= 0) {
            mMessageCount = 0;
        } else {
            // For example a limit of 25 is stored as 26, and 0 or a negative limit is stored as 0.
            mMessageCount = messageCount + 1;
        }
    }

    protected Cursor wrapCursor(Cursor cursor, long[] messageIds, boolean hasAccount,
            Account account, Mailbox mailbox, boolean easAccount, boolean imapAccount, boolean syncable,
            int accountCount) {
        return new GroupedMessagesAdapter$MessagesCursor(cursor, messageIds, hasAccount, account, mailbox, easAccount, imapAccount,
                syncable, accountCount);
    }

    /**
     * Resolves the mailbox, account, protocol and sync flags the same way GroupingCursorLoader
     * does, but returns wrapCursor's result without checking the column count. When the account is
     * missing, the mailbox is dropped and every flag stays false.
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
        int accountCount = EmailContent.count(mContext,
                Account.CONTENT_URI);
        return wrapCursor(cursor, SingleChildAdapterV2.readIds(cursor), hasAccount, account, mailbox,
                easAccount, imapAccount, syncable, accountCount);
    }

    /**
     * No grouping clause is added, so every matching message is its own row. The order-by still
     * receives the grouping type and the stored limit.
     */
    @Override
    public Cursor loadInBackground() {

        // Build URI and selection
        StringBuilder sb = new StringBuilder(EmailContent$Message.buildMessageListSelection(mContext, mAccountId,
                mailboxId));
        if (filter != null) {
            sb.append(GroupedMessagesAdapter.buildSearchSelection(filter));
        }
        setSelection(sb.toString());
        setSelectionArgs(EmailContent$Message.buildMessageListSelectionArgs(mContext, mAccountId, mailboxId));
        setSortOrder(Utils.buildOrderBy(this.groupingType, sortType, mMessageCount));
        return decorateCursor(super.loadInBackground());
    }
}
