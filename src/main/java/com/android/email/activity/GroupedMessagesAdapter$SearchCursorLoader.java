/*
 * Runs a remote search through Controller before the normal message query, then returns the local
 * results in a SearchResultsCursor that carries the search mailbox and the result count.
 * searchCount and searchMailbox persist across reloads of the same loader, so once a search
 * succeeds it is not repeated.
 */
package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;

import com.android.email.Controller;
import com.android.email.MessageListContext;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.google.common.base.Preconditions;

class GroupedMessagesAdapter$SearchCursorLoader extends GroupedMessagesAdapter$MessagesCursorLoader {
    private final MessageListContext listContext;
    private int searchCount = -1;
    private Mailbox searchMailbox = null;

    public GroupedMessagesAdapter$SearchCursorLoader(Context context, MessageListContext listContext, int messageCount) {
        super(context, listContext, messageCount);
        // Throws IllegalArgumentException when the list context is not a search.
        Preconditions.checkArgument(listContext.isSearch());
        this.listContext = listContext;
    }

    @Override
    protected Cursor wrapCursor(Cursor cursor, long[] messageIds, boolean hasAccount,
            Account account, Mailbox mailbox, boolean easAccount, boolean imapAccount, boolean syncable,
            int accountCount) {
        // Called from the parent's decorateCursor inside super.loadInBackground, after the search
        // fields are set; a failed search passes -1 as the count.
        return new GroupedMessagesAdapter$SearchResultsCursor(cursor, messageIds, hasAccount, account, mailbox, easAccount, imapAccount,
                syncable, accountCount, searchMailbox, searchCount);
    }

    @Override
    public Cursor loadInBackground() {
        if (searchCount < 0) {
            if (searchMailbox == null) {
                searchMailbox = Mailbox.restoreMailboxWithId(
                        mContext, listContext.getSearchMailboxId());
            }
            Controller controller = Controller.getInstance(mContext);
            try {
                 searchCount = controller.searchMessages(listContext.mAccountId,
                        listContext.getSearchParams());
            } catch (MessagingException e) {
                // The count stays unset, so the search runs again on the next load.
            }
        }
        return super.loadInBackground();
    }
}
