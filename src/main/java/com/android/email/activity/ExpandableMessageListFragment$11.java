/*
 * Loader callbacks for the grouped message list. onCreateLoader raises the fragment's mHasCreated
 * flag and builds a loader sized by mNumMessagesToLoad. onLoadFinished hands the cursor to
 * onCursorLoaded, which copies the list mode and thread topic into the adapter and swaps in the
 * group cursor. When the cursor carries an account, onCursorLoaded also copies its account,
 * mailbox and count fields onto the fragment and refreshes footer, menu, selection and empty
 * state. The first-load steps run only while mHasCreated is true, and the flag is cleared after a
 * load with an account; onLoaderReset drops the group cursor and the account state.
 */
package com.android.email.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.android.email.MessageListContext;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;
import com.android.emailcommon.service.MessageFilter;

class ExpandableMessageListFragment$11 implements LoaderManager.LoaderCallbacks
{
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$11(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    public void onCursorLoaded(Loader loader, Cursor cursor) {
        if(Logging.LOGS) {
            EmailLog.d("MailClient", this.fragment + " onLoadFinished(group) mailboxId=" + this.fragment.getMailboxId());
        }

        // The cursor must be a MessagesCursor; any other cursor type fails this cast.
        GroupedMessagesAdapter$MessagesCursor msgCursor = (GroupedMessagesAdapter$MessagesCursor)cursor;
        if(this.fragment.mListContext.getMessageFilter() != null) {
            this.fragment.mAdapter.setThreadTopic(this.fragment.mListContext.getMessageFilter().threadTopic);
        	this.fragment.mAdapter.setListMode(this.fragment.mListContext.getMessageFilter().listMode);
        } else {
            this.fragment.mAdapter.setThreadTopic(null);
            this.fragment.mAdapter.setListMode(MessageFilter.DEFAULT_LIST_MODE);
        }

        // Only the GroupMessagesCursor subtype carries positionsByValue, so the plain cursor
        // passes null for it.
        if(msgCursor instanceof GroupedMessagesAdapter$GroupMessagesCursor) {
            GroupedMessagesAdapter$GroupMessagesCursor account = (GroupedMessagesAdapter$GroupMessagesCursor)msgCursor;
            this.fragment.mAdapter.swapGroupCursor(account, account.messageIds, account.positionsByValue, this.fragment.getSortColumnIndex());
        } else {
            this.fragment.mAdapter.swapGroupCursor(msgCursor, msgCursor.messageIds, null, this.fragment.getSortColumnIndex());
        }

        // Without an account only the loading indicator is updated. mHasCreated stays set because
        // the reset at the end of the other branch is skipped, so the first-load steps still run
        // on the next load that has an account.
        if(!msgCursor.hasAccount) {
            this.fragment.mCallback.setLoading(this.fragment.mHasCreated);
        }
        else {
          
            this.fragment.mAccount = msgCursor.account;
            this.fragment.mMailbox = msgCursor.mailbox;
            this.fragment.mCanLoadMore = msgCursor.easAccount;
            this.fragment.mIsRefreshing = msgCursor.imapAccount;
            this.fragment.mRefreshEnabled = msgCursor.syncable;
            this.fragment.mNewMessageCount = msgCursor.accountCount;
            // True when the cursor holds no more rows than requested: with mNumMessagesToLoad at
            // 25, 25 rows give true and 26 give false.
            boolean moreLoaded = msgCursor.getCount() <= this.fragment.mNumMessagesToLoad;
            this.fragment.mIsConnected = moreLoaded;
            boolean emptyState = msgCursor.getCount() == 0;
            this.fragment.mFooterEnabled = emptyState;

            // A pending load-more ends here: the flag is cleared first, then both footer parts are
            // refreshed.
            if(this.fragment.mLoadingMore) {
            	this.fragment.mLoadingMore = false;
                this.fragment.updateLoadingFooter();
                this.fragment.updateFooterText();
            }

            if(this.fragment.mHasCreated) {
                this.fragment.mAdapter.setQuery(null);
                this.fragment.updateMenuState();
                boolean showAccount;
                // The mailbox label is shown only for a combined account whose mNewMessageCount is
                // above 1; for example, a count of 3 gives true and a count of 1 gives false.
                if(!this.fragment.isCombinedAccount() || this.fragment.mNewMessageCount <= 1) {
                    showAccount = false;
                } else {
                    showAccount = true;
                }
                this.fragment.mAdapter.setShowMailbox(showAccount);
                this.fragment.mRootView.setVisibility(View.VISIBLE);
            }

            this.fragment.updateSelectionMode();
            if(this.fragment.mresetListFlag) {
            	this.fragment.updateFooterView();
            }

            this.fragment.updateEmptyState(msgCursor);
            // The adapter is attached to the list only once, and only after it already holds the
            // new group cursor.
            if(this.fragment.getExpandableListAdapter() == null) {
            	this.fragment.setListAdapter(this.fragment.mAdapter);
            }

            Cursor childCursor = this.fragment.mAdapter.getChildCursor();
            // An open group whose child cursor has dropped below 2 rows is collapsed.
            if(childCursor != null && !childCursor.isClosed() && childCursor.getCount() < 2) {
            	this.fragment.collapseCurrentGroup();
            }

            // A subject restored from saved state reopens its group through the child loader
            // instead of restoring the scroll position. It is then cleared, so this happens only
            // once.
            if(this.fragment.mRestoredSubject != null) {
                this.fragment.mCurrentSubject = this.fragment.mRestoredSubject;
                this.fragment.startChildLoader();
                this.fragment.mRestoredSubject = null;
            } else {
            	this.fragment.restoreScrollPosition();
            }

            this.fragment.mHasCreated = false;
            // The callback's selected position is applied only when it exists and is not -1, and
            // it is narrowed to an int for setSelection.
            if(this.fragment.mListView != null && this.fragment.mCallback.hasSelectedPosition() && -1L != this.fragment.mCallback.getSelectedPosition()) {
            	this.fragment.mListView.setSelection((int)this.fragment.mCallback.getSelectedPosition());
            }

        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        MessageListContext listContext = this.fragment.getListContext();
        if(Logging.LOGS) {
            EmailLog.d("MailClient", this.fragment + " onCreateLoader(group) listContext=" + listContext);
        }

        this.fragment.mHasCreated = true;
        return GroupedMessagesAdapter.createLoader(this.fragment.getActivity(), listContext, this.fragment.mNumMessagesToLoad);
    } 

    @Override
    public void onLoadFinished(Loader loadedCursor, Object cursor) {
        this.onCursorLoaded(loadedCursor, (Cursor)cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if(Logging.LOGS) {
            EmailLog.d("MailClient", this.fragment + " onLoaderReset(group)");
        }

        // Account, mailbox and count go back to their empty values, so no state from the old
        // cursor remains on the fragment.
        this.fragment.mAdapter.setGroupCursor(null);
        this.fragment.mAccount = null;
        this.fragment.mMailbox = null;
        this.fragment.mNewMessageCount = 0;
    }
}
