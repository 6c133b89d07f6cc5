/*
 * Loader callbacks that fill in the messages of one expanded group. onCreateLoader copies the
 * fragment's mCurrentSubject into subject and builds a child query for it from the sort, sent-box
 * and grouping-display preferences. onCursorLoaded accepts the result only if mCurrentSubject
 * still equals that subject. It then either collapses the group, or swaps the cursor into the
 * adapter, recomputes mCountThreshold from the visible rows and expands the group.
 * isSubjectChanged lets the fragment tell whether the loader's subject is stale.
 */
package com.android.email.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.android.email.MessageListContext;
import com.android.email.Preferences;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;

class ExpandableMessageListFragment$ChildLoaderCallback implements LoaderManager.LoaderCallbacks {

    final ExpandableMessageListFragment fragment;

    /**
     * The subject this loader was created for. It stays null until onCreateLoader runs with a
     * non-null mCurrentSubject.
     */
    private String subject;

    ExpandableMessageListFragment$ChildLoaderCallback(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
        this.subject = null;
    }

    public void onCursorLoaded(Loader loader, Cursor cursor) {
        if(Logging.LOGS) {
            EmailLog.d("MailClient", this.fragment + " onLoadFinished(child): subject = " + this.subject);
        }

        GroupedMessagesAdapter$MessagesCursor msgCursor = (GroupedMessagesAdapter$MessagesCursor)cursor;
        // equals is called on subject, so this method relies on onCreateLoader having set it. If
        // the fragment has moved to another subject meanwhile, the result is only logged and the
        // adapter is left untouched.
        boolean groupPosition = this.subject.equals(this.fragment.mCurrentSubject);
        if(!groupPosition) {
            EmailLog.w("MailClient", "ExpandableMessageListFragment: subject changed during child cursor load");
            EmailLog.w("MailClient", "\twas: " + this.subject + "; now: " + this.fragment.mCurrentSubject);
        }
       
        else if(msgCursor != null && !msgCursor.isClosed()) {
            
           
            // A group that has dropped to one row, or none, is collapsed instead of shown
            // expanded.
            if(msgCursor.getCount() < 2) {
                EmailLog.d("MailClient", "ExpandableMessageListFragment: loaded child has only 1 message left; closing group " + this.subject);
                this.fragment.collapseCurrentGroup();
                return;
                
            }
            // With no account the loading indicator is turned off and the cursor is not swapped
            // in.
            if(!msgCursor.hasAccount) {
                this.fragment.mCallback.setLoading(false);
            }
            else{

                // A negative result is treated as the subject having left the group list, and the
                // group is collapsed.
                int groupPosition1 = this.fragment.mAdapter.swapChildCursor(msgCursor, msgCursor.messageIds, this.subject);
                if(groupPosition1 < 0) {
                    EmailLog.w("MailClient", "ExpandableMessageListFragment: subject " + this.subject + " no longer exists");
                    this.fragment.collapseCurrentGroup();
                } else {
                    float count = (float)this.fragment.mListView.getChildCount();
                    // The threshold starts at three quarters of the visible row count; for
                    // example, 12 visible rows give 9.
                    this.fragment.mCountThreshold = 0.75F * count;
                    // getChildAt takes an index among the visible children, so the last visible
                    // position is offset by the first one.
                    View lastVisibleView = this.fragment.mListView.getChildAt(this.fragment.mListView.getLastVisiblePosition() - this.fragment.mListView.getFirstVisiblePosition());
                    if(lastVisibleView != null) {
                        float height = lastVisibleView.getY();
                        float lastViewHeight = height + (float)lastVisibleView.getHeight();
                        // When the rows end above the bottom of the list, the threshold is scaled
                        // by list height over the rows' bottom edge. For example, 9 with a
                        // 1000-pixel list and rows ending at 500 becomes 18.
                        if(lastViewHeight < (float)this.fragment.mListView.getHeight()) {
                            EmailLog.d("MailClient", "Message list shorter than frame; performing mChildLengthThreshold estimation\tvalue before estimation: " + this.fragment.mCountThreshold);
                            ExpandableMessageListFragment threshold1 = this.fragment;
                            float count1 = this.fragment.mCountThreshold;
                            float heightFrame = (float)this.fragment.mListView.getHeight();
                            threshold1.mCountThreshold = count1 * (heightFrame / lastViewHeight);
                        }
                    }

                    // The group is expanded first, then the scroll position is restored, then any
                    // pending selection is made once and cleared.
                    this.fragment.mListView.expandGroup(groupPosition1);
                    this.fragment.restoreScrollPosition();
                    if(this.fragment.mPendingScroll) {
                        this.fragment.selectCurrentMessage();
                        this.fragment.mPendingScroll = false;
                    }

                }
            }
        } else {
            // A null or closed cursor cannot back the group, so the group is collapsed.
            EmailLog.w("MailClient", "ExpandableMessageListFragment: child loader returned a null/closed cursor on subject " + this.subject);
            this.fragment.collapseCurrentGroup();
            return;
        }
    }

    /**
     * True when no subject has been captured yet, or when the fragment's mCurrentSubject differs
     * from it.
     */
    public boolean isSubjectChanged() {
        boolean changed;
        if(this.subject != null && this.subject.equals(this.fragment.mCurrentSubject)) {
            changed = false;
        } else {
            changed = true;
        }

        return changed;
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        Loader loader;
        // Without a current subject no loader is created, and subject keeps its previous value.
        if(this.fragment.mCurrentSubject == null) {
            loader = null;
        } else {
            this.subject = this.fragment.mCurrentSubject;
            int sortCriteria = Preferences.getInstance(this.fragment.mActivity).getMessageSortMode();
            boolean isDefaultInboxSent = Preferences.getInstance(this.fragment.mActivity).isDefaultInboxSent();
            long accountId = this.fragment.getAccountId();
            long mailboxId = this.fragment.getMailboxId();
            MessageListContext childContext = null;
            // Display modes 0, 1 and any unknown value build the same child context; only mode 2
            // uses forSecondaryChildGroup.
            switch(Preferences.getInstance(this.fragment.mActivity).getGroupingDisplay()) {
            case 0:
                childContext = MessageListContext.forChildGroup(accountId, mailboxId, this.subject, 1, this.fragment.getMessageFilter(), sortCriteria, isDefaultInboxSent);
                break;
            case 1:
            default:
                childContext = MessageListContext.forChildGroup(accountId, mailboxId, this.subject, 1, this.fragment.getMessageFilter(), sortCriteria, isDefaultInboxSent);
                break;
            case 2:
                childContext = MessageListContext.forSecondaryChildGroup(accountId, mailboxId, this.subject, 1, this.fragment.getMessageFilter(), sortCriteria, isDefaultInboxSent);
            }

            if(Logging.LOGS) {
                EmailLog.d("MailClient", this.fragment + " onCreateLoader(child): childContext = " + childContext);
            }

            // The child loader is given -1 as its count, where the group loader is given
            // mNumMessagesToLoad.
            loader = GroupedMessagesAdapter.createLoader(this.fragment.getActivity(), childContext, -1);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loadedCursor, Object cursor) {
        this.onCursorLoaded(loadedCursor, (Cursor)cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset only logs; the adapter's child cursor is not released here.
        if(Logging.LOGS) {
            EmailLog.d("MailClient", this.fragment + " onLoaderReset(child): subject = " + this.subject);
        }

    }
}
