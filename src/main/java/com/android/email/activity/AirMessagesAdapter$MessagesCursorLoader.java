/*
 * Loads the message rows shown by AirMessagesAdapter through a throttling cursor loader, using the
 * adapter's projection and sorting newest first. The constructor copies the account, mailbox,
 * search mode and optional filter out of the MessageListContext, so later changes to that context
 * do not reach an existing loader. Each background load assembles its WHERE clause from three
 * parts. The account and mailbox list selection comes first, then the adapter's search clause,
 * then the filter clause. It then hands the query to the superclass.
 */
package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;

import com.android.email.MessageListContext;
import com.android.email.data.ThrottlingCursorLoader;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.service.MessageFilter;

class AirMessagesAdapter$MessagesCursorLoader extends ThrottlingCursorLoader {
    protected final Context mContext;
    private final long mAccountId;
    private final long mailboxId;
    private final long entityId;
    private final int searchType;
    private final String query;
    private final MessageFilter messageFilter;

    public AirMessagesAdapter$MessagesCursorLoader(Context context, MessageListContext listContext,
                                long entityId, String query) {
        super(context, EmailContent$Message.CONTENT_URI, AirMessagesAdapter.messageProjection,
                null, null, "timeStamp DESC");
        mContext = context;
        mAccountId = listContext.mAccountId;
        mailboxId = listContext.getMailboxId();
        this.entityId = entityId;
        this.searchType = listContext.getSearchMode();
        this.query = query;
        this.messageFilter = listContext.getMessageFilter();
    }

    @Override
    public Cursor loadInBackground() {
        // The selection is rebuilt on every load. Each appended fragment begins with " AND", so
        // the fragments only make sense after the base list selection.
        StringBuilder selection = new StringBuilder(
                EmailContent$Message.buildMessageListSelection(mContext, mAccountId, mailboxId));
        selection.append(AirMessagesAdapter.buildSelectionClause(mContext, entityId, searchType, query));
        // A null filter adds nothing. With a filter, its OR group is added as one more
        // parenthesised AND term.
        if (messageFilter != null) {
            selection.append(AirMessagesAdapter.buildFilterSelection(messageFilter));
        }
        setSelection(selection.toString());
        // The search and filter fragments inline their values as quoted literals and contain no
        // "?" placeholders, so the arguments for the base selection alone match the whole
        // statement.
        setSelectionArgs(EmailContent$Message.buildMessageListSelectionArgs(mContext, mAccountId, mailboxId));
        return super.loadInBackground();
    }
}
