/*
 * Keeps a current position among the messages or message groups of one mailbox, so callers can
 * step to the next or previous group and ask which message ids it holds. A
 * LoadGroupMessageListTask runs queryGroupCursor in the background and hands the result to
 * onCursorLoaded. That method replaces the old cursor, registers mObserver on the new one and
 * finds the remembered group again by id or by name. Content changes start a new load, and changes
 * that arrive during a load collapse into one follow-up load. Notifications reach the caller only
 * through PostingCallback and delayedOperations, and close stops loading, queued callbacks and the
 * cursor.
 */
package com.android.email.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.android.email.MessageListContext;
import com.android.email.utils.EmailLog;
import com.android.email.utils.Utils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.DelayedOperations;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible for managing the order of message groups for a particular mailbox
 * and account.
 * It exposes methods for message navigation ("next" and "previous") based on any sort.
 */
public class MessageOrderManager2 {
    private static final String LOG_TAG = "MailClient";

    /**
     * Columns needed to identify group and grouping column in the database.
     */
    private static String[] groupByNameColumns = {
        "_id",
        "displayName",
        "GROUP_CONCAT(_id)",
        "timeStamp",
        "CASE SUM(CASE flagRead WHEN 0 THEN 1 ELSE 0 END) WHEN 0 THEN 1 ELSE 0 END " +
                "AS groupingFlagRead",
        "CASE SUM(CASE AEimportance WHEN 2 THEN 1 ELSE 0 END) " +
                "WHEN 0 THEN (CASE SUM(AEimportance) WHEN 0 THEN 0 ELSE 1 END) ELSE 2 END " +
                "AS groupingImportance",
        "CASE SUM(flagFavorite) WHEN 0 THEN 0 ELSE 1 END AS groupingFlagFavorite",
    };
    /**
     * Same aggregates as groupByNameColumns, but keyed by threadTopic. For each group,
     * groupingFlagRead is 1 only when no row has flagRead 0. groupingImportance is 2 if any row
     * has AEimportance 2; otherwise it is 0 when the importance sum is 0 and 1 otherwise, so rows
     * 0,1,0 give 1 and rows 1,2 give 2. groupingFlagFavorite is 1 when the flagFavorite sum is
     * nonzero. GROUP_CONCAT(_id) gives the member ids as comma-separated text.
     */
    private static String[] groupByTopicColumns = {
        "_id",
        "threadTopic",
        "GROUP_CONCAT(_id)",
        "timeStamp",
        "CASE SUM(CASE flagRead WHEN 0 THEN 1 ELSE 0 END) WHEN 0 THEN 1 ELSE 0 END " +
            "AS groupingFlagRead",
        "CASE SUM(CASE AEimportance WHEN 2 THEN 1 ELSE 0 END) " +
            "WHEN 0 THEN (CASE SUM(AEimportance) WHEN 0 THEN 0 ELSE 1 END) ELSE 2 END " +
            "AS groupingImportance",
        "CASE SUM(flagFavorite) WHEN 0 THEN 0 ELSE 1 END " +
            "AS groupingFlagFavorite",
    };

    /**
     * Positions in the grouped projections: the row _id, the grouping name, and the concatenated
     * member ids.
     */
    private static int idColumn = 0;
    private static int nameColumn = 1;
    private static int groupIdsColumn = 2;
    private final Context mContext;
    private final Callback callback;
    private final ContentResolver mContentResolver;
    private final ContentObserver mObserver;
    /**
     * Also used by PostingCallback to post notifications, and told to remove its callbacks by
     * close.
     */
    final DelayedOperations delayedOperations;

    /**
     * Owned by this manager: it is replaced and closed in onCursorLoaded and closeCursor, and its
     * position marks the current group.
     */
    private Cursor cursor;
    /**
     * In single-message modes this is a message id. In grouped modes moveToCurrentGroup sets it to
     * the matched group row's _id, while currentGroupName is what locates the group again after a
     * reload.
     */
    private long currentGroupId = -1L;
    private String currentGroupName = "";
    private final MessageListContext listContext;
    // 0 and 3 list single messages; other modes group them
    private int groupingMode = 0;
    /**
     * Non-null exactly while a load is outstanding; isTaskRunning relies on this, and
     * onCursorLoaded clears it.
     */
    private LoadGroupMessageListTask loadTask;
    /**
     * Row count of the last delivered cursor, or 0 when a load yielded none.
     */
    private int cursorCount = 0;
    /**
     * Set when content changes while a load is running, so another load follows it.
     */
    private boolean mReloadPending = false;
    /**
     * Set by close; stops the observer from starting loads and stops queued reloads.
     */
    boolean mClosed = false;

    /**
     * Callback executed after a change to the cursor.
     */
    public interface Callback {
        /**
         * Both methods reach the caller's callback only through PostingCallback, as posted calls
         * rather than direct ones.
         */
        void onGroupChanged();

        void onNoMoreGroups();
    }

    /**
     * Async task for loading the messages
     */
    static class LoadGroupMessageListTask extends EmailAsyncTask {
        final MessageOrderManager2 manager;

        public LoadGroupMessageListTask(MessageOrderManager2 manager) {
            super(null);
            this.manager = manager;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the query off the calling thread; the cursor, or null, then goes to
            // onPostExecute or, after cancellation, to onCancelled.
            return loadCursor((Void[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverCursor((Cursor) o);
        }

        @Override
        protected void onCancelled(Object o) {
            discardCursor((Cursor) o);
        }

        protected Cursor loadCursor(Void ... params) {
            return manager.queryGroupCursor();
        }

        protected void deliverCursor(Cursor cursor) {
            manager.onCursorLoaded(cursor);
        }

        /**
         * A cancelled load closes its own cursor and still calls onCursorLoaded(null). That call
         * closes the manager's current cursor, sets cursorCount to 0 and clears loadTask.
         */
        protected void discardCursor(Cursor c) {
            if (c != null) {
                c.close();
            }
            manager.onCursorLoaded(null);
        }
    }

    public MessageOrderManager2(Context context, MessageListContext listContext, Callback callback) {
        this(context, listContext, callback, new DelayedOperations(Utility.getMainThreadHandler()));
    }

    @VisibleForTesting
    MessageOrderManager2(Context context, MessageListContext listContext, Callback callback,
            DelayedOperations delayedOperations) {
        // checkArgument throws IllegalArgumentException when the list context's mailbox id is -1.
        Preconditions.checkArgument(
                listContext.getMailboxId() != -1L);
        // Keeps the application context, so the manager does not hold on to the caller's context.
        mContext = context.getApplicationContext();
        mContentResolver = mContext.getContentResolver();
        this.delayedOperations = delayedOperations;

        this.listContext = listContext;
        groupingMode = this.listContext.getGroupingMode();
        // Wraps the caller's callback so that every notification is posted through
        // delayedOperations.
        this.callback = new PostingCallback(this, callback);
        // The handler from createHandler belongs to the thread that constructs this manager, so
        // onChange runs on that thread.
        mObserver = new ContentObserver(createHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (!mClosed) {
                    onContentChanged();
                }
            }
        };
        // The first load starts at once; until it delivers, the cursor is null and the navigation
        // methods report no groups.
        startTask();
    }

    private boolean isTaskRunning() {
        return loadTask != null;
    }

    /**
     * Utility.cancelTask is called even when loadTask is null; clearing the field is what makes
     * isTaskRunning false.
     */
    private void cancelTask(){
        Utility.cancelTask(loadTask);
        loadTask = null;
    }

    /**
     * Copies the id and, in grouped modes, the name from the row the cursor now points at. A null
     * name becomes empty, so the equals call in moveToCurrentGroup always has a non-null receiver.
     */
    private void updateCurrentGroup() {
        if (cursor != null) {
            currentGroupId = cursor.getLong(idColumn);
            if (groupingMode != 0 && groupingMode != 3) {
                currentGroupName = cursor.getString(nameColumn);
                if (currentGroupName == null) {
                    EmailLog.w(LOG_TAG, "Group name of ID " + currentGroupId + " is null" +
                            "; resetting mCurrentGroupName to empty String");
                    currentGroupName = "";
                }
            }
        }
    }

    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Mode 1 groups by thread topic and mode 4 by display name, each with its matching projection;
     * every other mode queries single messages with ID_PROJECTION. The selection is the mailbox
     * selection, with the search clause appended for searches. The order comes from
     * Utils.buildGroupedOrderBy for the current grouping mode and sort order.
     */
    final Cursor queryGroupCursor() {
        Uri uri;
        String[] projection;
        switch (groupingMode) {
            case 1: // by topic
                uri = EmailContent$Message.buildGroupingUri(
                        EmailContent$Message.GROUP_BY_TOPIC_URI, listContext.getSortOrder());
                projection = groupByTopicColumns;
                break;
            case 4: // by name
                uri = EmailContent$Message.buildGroupingUri(
                        EmailContent$Message.GROUP_BY_NAME_URI, listContext.getSortOrder());
                projection = groupByNameColumns;
                break;
            default:
                uri = EmailContent$Message.CONTENT_URI;
                projection = EmailContent.ID_PROJECTION;
                break;
        }

        final StringBuilder sb = new StringBuilder(EmailContent$Message.buildMessageListSelection(
                mContext, listContext.mAccountId, listContext.getMailboxId()));

        if (listContext.isSearch()) {
            sb.append(GroupedMessagesAdapter.buildSearchSelection(listContext.getSearchParams()));
        }
        final Cursor c = mContentResolver.query(uri, projection, sb.toString(), EmailContent$Message.buildMessageListSelectionArgs(
                mContext, listContext.mAccountId, listContext.getMailboxId()),
                Utils.buildGroupedOrderBy(listContext.getGroupingMode(), listContext.getSortOrder(), -1));
        return c;
    }

    /**
     * Rewinds the cursor and scans for the remembered group. Grouped modes match by name, where a
     * null row name matches an empty remembered name; other modes match by id. If nothing matches,
     * the group is gone: onNoMoreGroups is posted and the cursor is closed. If a row matches, the
     * cursor stays on it and its id is adopted. Nothing happens without a remembered id or a
     * cursor.
     */
    private boolean moveToCurrentGroup() {
        boolean moved = false;
        if (currentGroupId != -1L && cursor != null) {
            cursor.moveToPosition(-1);
            if (groupingMode != 0 && groupingMode != 3) {
                // via topic or name
                while (cursor.moveToNext()) {
                    String groupname =  cursor.getString(nameColumn);
                    if (currentGroupName.equals(groupname) ||
                            (groupname == null && currentGroupName.isEmpty())) break;
                }
            } else {
                // via none
                while (cursor.moveToNext()) {
                    long groupId = cursor.getLong(idColumn);
                    if (groupId == currentGroupId) break;
                }
            }
            // The scan loop leaves the cursor after the last row only when no row matched.
            if (cursor.isAfterLast()) {
                callback.onNoMoreGroups();
                closeCursor();
            } else {
                long newGroupId = cursor.getLong(idColumn);
                callback.onGroupChanged();
                currentGroupId = newGroupId;
                moved = true;
            }
        }
        return moved;
    }

    /**
     * For example, two changes during one load set the flag twice but cause a single reload once
     * that load delivers.
     */
    final void onContentChanged() {
        // A change during a load queues one more load after it finishes.
        if (isTaskRunning()) {
            // Task is already running - let it finish and refresh the new data.
            mReloadPending = true;
        } else {
            startTask();
        }
    }

    private void startTask() {
        // Any outstanding load is cancelled first, so loadTask holds at most one task.
        cancelTask();
        executeTask();
    }

    void onCursorLoaded(Cursor cursor) {
        try {
            // The previous cursor is closed even when the new one is null or already closed.
            closeCursor();
            if (cursor != null && !cursor.isClosed()) {
                this.cursor = cursor;
                cursorCount = this.cursor.getCount();
                // Observing the new cursor is what makes later data changes call onContentChanged.
                this.cursor.registerContentObserver(mObserver);

                moveToCurrentGroup();
            } else {
                cursorCount = 0;
            }
        } finally {
            // Runs even if handling the cursor throws; it clears loadTask and then starts the one
            // queued reload, unless the manager was closed.
            loadTask = null;
            if (mReloadPending && !mClosed) {
                mReloadPending = false;
                startTask();
            }
        }
    }

    /**
     * Acts only on an id different from the current one. The message is read from the provider on
     * the calling thread to get its group name: the display name in mode 4, the thread topic
     * otherwise. A missing message or a null name gives an empty name. moveToCurrentGroup then
     * positions the cursor, so in grouped modes currentGroupId may become the group row's id.
     */
    public void selectMessage(long messageId) {
        if (currentGroupId != messageId) {
            currentGroupId = messageId;
            EmailContent$Message message = EmailContent$Message.restoreMessageWithId(
                    mContext, messageId);
            switch (groupingMode) {
                case 1: // by topic
                    currentGroupName = (message != null ? message.mThreadTopic : "");
                    break;

                case 4: // by name
                    currentGroupName = (message != null ? message.mDisplayName : "");
                    break;
                default:
                    currentGroupName = (message != null ? message.mThreadTopic : "");
                    break;
            }

            if (currentGroupName == null) {
                EmailLog.w(LOG_TAG, "Topic of Message " + messageId + " is null" +
                        "; resetting mCurrentGroupName to empty String");
                currentGroupName = "";
            }
            moveToCurrentGroup();
        }
    }

    /**
     * Single-message modes scan every row for the id and afterwards restore the original position.
     * Grouped modes check only the current row's comma-separated ids, so "12,15,20" matches 15.
     * The result is false with no cursor, or in grouped modes when the cursor is not on a row.
     */
    public boolean containsMessage(long messageId) {
        if (cursor != null) {
            if (groupingMode == 0 || groupingMode == 3) {
                int position = cursor.getPosition();
                boolean found = false;
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    long groupId = cursor.getLong(idColumn);
                    if (groupId == messageId) {
                        found = true;
                        break;
                    }
                }
                cursor.moveToPosition(position);
                return found;
            } else {
                if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
                    return false;
                }
                String[] ids = cursor.getString(groupIdsColumn).split(",");
                for (String id : ids) {
                    if (Long.parseLong(id) == messageId) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets mClosed first so that neither the observer nor onCursorLoaded starts new loads, then
     * clears queued callbacks, cancels the load and closes the cursor.
     */
    public void close() {
        mClosed = true;
        delayedOperations.removeCallbacks();
        cancelTask();
        closeCursor();
    }

    public MessageListContext getListContext() {
        return listContext;
    }

    /**
     * Reflects the cursor as it was delivered, not later changes to it.
     */
    public int getCursorCount() {
        return cursorCount;
    }

    public int getCursorPosition() {
        // Returns -1 both without a cursor and for an empty one.
        if (cursor != null && cursor.getCount() > 0) {
            return cursor.getPosition();
        } else {
            return -1;
        }
    }

    /**
     * Creates the handler for the content observer.
     */
    Handler createHandler() {
        // new Handler() binds to the looper of the current thread.
        return new Handler();
    }

    /**
     * Stores the task before starting it, so isTaskRunning is already true while the load runs.
     */
    void executeTask() {
        loadTask = new LoadGroupMessageListTask(this);
        loadTask.execute((Object[]) new Void[0]);
    }

    public long getCurrentGroupId() {
        return currentGroupId;
    }

    /**
     * isLast is false for an empty cursor, so this returns true there; moveToNextGroup still
     * returns false because moveToNext fails.
     */
    public boolean hasNextGroup() {
        return (cursor != null && !cursor.isLast());
    }

    public boolean hasPreviousGroup() {
        return (cursor != null && !cursor.isFirst());
    }

    /**
     * On success the current id and name follow the new row, and onGroupChanged is posted.
     */
    public boolean moveToNextGroup() {
        boolean moved = false;
        if (hasNextGroup()) {
            if (cursor.moveToNext()) {
                updateCurrentGroup();
                callback.onGroupChanged();
                moved = true;
            }
        }
        return moved;
    }

    public boolean moveToPreviousGroup() {
        boolean moved = false;
        if (hasPreviousGroup()) {
            if (cursor.moveToPrevious()) {
                updateCurrentGroup();
                callback.onGroupChanged();
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Builds a new set on each call. It holds the current row's id in single-message modes, or
     * every id parsed from the GROUP_CONCAT text in grouped modes. The set is empty when there is
     * no open cursor or the cursor is not on a row.
     */
    public Set getGroupMessageIds() {
        Set groupMessageIdSet = new HashSet();
        if (cursor != null && !cursor.isClosed()) {
            if (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                if (groupingMode == 0 || groupingMode == 3) {
                    groupMessageIdSet.add(cursor.getLong(idColumn));
                } else {
                    String[] ids = cursor.getString(groupIdsColumn).split(",");
                    for (String id : ids) {
                        groupMessageIdSet.add(Long.parseLong(id));
                    }
                }
            }

        }
        return groupMessageIdSet;
    }

    /**
     * Turns each Callback call into a post of a prebuilt Runnable on the manager's
     * delayedOperations. The delegate therefore runs later, not inside the cursor handling that
     * triggered it.
     */
    static class PostingCallback implements Callback {

        final MessageOrderManager2 manager;
        final Callback delegate;
        private final Runnable changedRunnable;
        private final Runnable exhaustedRunnable;

        PostingCallback(MessageOrderManager2 manager, Callback delegate) {
            this.manager = manager;
            changedRunnable = new Runnable() {
                @Override
                public void run() {
                    delegate.onGroupChanged();
                }
            };
            exhaustedRunnable = new Runnable() {
                @Override
                public void run() {
                    delegate.onNoMoreGroups();
                }
            };
            this.delegate = delegate;
        }

        @Override
        public void onGroupChanged() {
            manager.delayedOperations.post(changedRunnable);
        }

        @Override
        public void onNoMoreGroups() {
            manager.delayedOperations.post(exhaustedRunnable);
        }
    }
}
