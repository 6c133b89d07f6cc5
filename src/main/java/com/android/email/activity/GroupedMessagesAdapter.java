/*
 * Backs the message list: it builds loaders and their SQL pieces, binds rows to MessageListItemV2
 * views, keeps the set of selected message ids, and labels sections for fast scrolling.
 * createLoader picks one of three loaders from the list context. The cursors those loaders return
 * reach the adapter through setGroupCursor, swapGroupCursor and swapChildCursor, which also
 * rebuild section labels and release the item view lock. Selection is stored as individual message
 * ids, so a thread counts as selected only when all its members are. The constructor registers a
 * mailbox observer, and destroy unregisters it.
 */
package com.android.email.activity;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.android.email.MessageListContext;
import com.android.email.ResourceHelper;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.MessageFilter;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class GroupedMessagesAdapter extends SingleChildAdapterV2 implements SectionIndexer {
    private Context mContext;
    /**
     * Maps a mailbox id to its mailbox type; filled lazily by getCachedMailboxType and emptied by
     * the content observer.
     */
    final ConcurrentHashMap mailboxTypeCache;
    private int listMode;
    private boolean showMailbox;
    private ThreePaneLayout layout;

    /**
     * Holds message ids, not row positions; a thread contributes each member id separately. Cursor
     * swaps leave the set untouched.
     */
    private final HashSet selectedIds;

    private final GroupedMessagesAdapter$Callback callback2;
    private final GroupedMessagesAdapter$ItemViewLock itemViewLock;
    private final ResourceHelper resourceHelper;
    private String query;
    private int sectionMode;
    private boolean grouped;
    private long initialId;
    private long pendingId;
    private String pendingName;
    /**
     * One label per cursor row, rebuilt by swapSections and returned by getSections.
     */
    private ArrayList sectionLabels;

    /**
     * For a thread, every child id must be selected: with children 12 and 15 and only 12 selected,
     * the result is false. A thread with no child ids counts as selected because the check starts
     * at true.
     */
    public boolean isItemSelected(MessageListItemV2 item) {
        boolean isSelected = false;
        if (item.hasThread()) {
            isSelected = true;
            for (long id : item.getChildIds()) {
                isSelected &= this.selectedIds.contains(id);
            }
        } else {
            isSelected = this.selectedIds.contains(item.getMessageId());
        }

        return isSelected;
    }

    public void toggleSelection(MessageListItemV2 item) {
        updateSelection(item, !isItemSelected(item));
    }

    /**
     * Adds or removes every child id of the item, then redraws and reports the new selection size
     * to the callback.
     */
    private void updateSelection(MessageListItemV2 item, boolean selected) {
        if (selected) {
            long[] ids = item.getChildIds();
            for (long id: ids) {
                EmailLog.d("AsusEmail", "Message #" + id + " selected");
                selectedIds.add(id);
            }
        } else {
            long[] ids = item.getChildIds();
            for (long id: ids) {
                EmailLog.d("AsusEmail", "Message #" + id + " deselected");
                selectedIds.remove(id);
            }
        }
        notifyDataSetChanged();
        if (this.callback2 != null) {
            this.callback2.onSelectionCountChanged(item, selected, this.selectedIds.size());
        }
    }

    GroupedMessagesAdapter$MyContentObserver contentObserver;
    private boolean searching;
    private String threadTopic;

    /**
     * Thirteen columns. readFromCursor and swapSections read them by index, for example 3 for
     * displayName and 6 for timeStamp.
     */
    static final String[] messageProjection = new String[]{
        "_id", "mailboxKey", "accountKey", "displayName",
        "toList", "subject", "timeStamp",
        "flagRead", "flagFavorite", "flagAttachment",
        "flags", "snippet", "AEimportance"
    };

    /**
     * Each expression is evaluated per group. For members with read flags 1, 0, 1,
     * GROUPING_FLAG_READ counts one unread and gives 0, and GROUPING_UNREAD_COUNT gives 1.
     * GROUPING_FLAG_FAVORITE is 1 if any member is flagged.
     */
    private static final String GROUPING_FLAG_FAVORITE = "CASE SUM(flagFavorite) WHEN 0 THEN 0 ELSE 1 END";
    private static final String GROUPING_FLAG_READ = "CASE SUM(CASE flagRead WHEN 0 THEN 1 ELSE 0 END) WHEN 0 THEN 1 ELSE 0 END";
    private static final String GROUPING_UNREAD_COUNT = "SUM(CASE flagRead WHEN 1 THEN 0 ELSE 1 END)";

    /**
     * Eighteen columns that follow messageProjection's order for indexes 0 to 12. They then add
     * the member count (13), any-read (14), all-flagged (15), the comma list of member ids (16)
     * and the unread count (17). Importance (12) is 2 if any member has importance 2, else 1 if
     * any is non-zero, else 0.
     */
    static final String[] groupedByThreadProjection = new String[]{
        "_id", "mailboxKey", "accountKey",
        "displayName", "toList", "threadTopic",
        "timeStamp", GROUPING_FLAG_READ + " AS groupingFlagRead",
        GROUPING_FLAG_FAVORITE + " AS groupingFlagFavorite",
        "flagAttachment", "flags", "snippet",
        "CASE SUM(CASE AEimportance WHEN 2 THEN 1 ELSE 0 END) WHEN 0 THEN (CASE SUM(AEimportance) WHEN 0 THEN 0 ELSE 1 END) ELSE 2 END AS groupingImportance",
        "COUNT(_id)",
        "CASE SUM(flagRead) WHEN 0 THEN 0 ELSE 1 END",
        "CASE SUM(CASE flagFavorite WHEN 0 THEN 1 ELSE 0 END) WHEN 0 THEN 1 ELSE 0 END",
        "GROUP_CONCAT(_id)",
        GROUPING_UNREAD_COUNT };

    /**
     * Same as the thread projection, except that column 5 is subject instead of threadTopic.
     */
    static final String[] groupedBySubjectProjection = new String[]{
        "_id", "mailboxKey", "accountKey",
        "displayName", "toList", "subject",
        "timeStamp", GROUPING_FLAG_READ + " AS groupingFlagRead",
        GROUPING_FLAG_FAVORITE + " AS groupingFlagFavorite",
        "flagAttachment", "flags", "snippet",
        "CASE SUM(CASE AEimportance WHEN 2 THEN 1 ELSE 0 END) WHEN 0 THEN (CASE SUM(AEimportance) WHEN 0 THEN 0 ELSE 1 END) ELSE 2 END AS groupingImportance",
        "COUNT(_id)",
        "CASE SUM(flagRead) WHEN 0 THEN 0 ELSE 1 END",
        "CASE SUM(CASE flagFavorite WHEN 0 THEN 1 ELSE 0 END) WHEN 0 THEN 1 ELSE 0 END",
        "GROUP_CONCAT(_id)",
        GROUPING_UNREAD_COUNT };

    /**
     * Returns a clause starting with " AND " for groupings 2 (threadTopic) and 5 (displayName),
     * and "" for any other type. Single quotes in the value are doubled, so it's becomes 'it''s'.
     * An empty value matches NULL or the empty string; a null value matches only NULL.
     */
    public static String buildGroupingClause(int groupingType, String groupingValue) {
        StringBuilder sb = new StringBuilder();
        switch (groupingType) {
        case 2:
            if (groupingValue != null) {
                if (!"".equals(groupingValue)) {
                    sb.append(" AND threadTopic=")
                            .append("'")
                            .append(groupingValue.replaceAll("'", "''"))
                            .append("'");
                } else {
                    sb.append(" AND (threadTopic IS NULL OR threadTopic='" + groupingValue.replaceAll("'", "''") + "' )");
                }
            } else {
                sb.append(" AND threadTopic IS NULL");
            }
            break;
        case 5:
            if (groupingValue != null) {
                if (!"".equals(groupingValue)) {
                    sb.append(" AND displayName=")
                            .append("'")
                            .append(groupingValue.replaceAll("'", "''"))
                            .append("'");
                } else {
                    sb.append(" AND (displayName IS NULL OR displayName='" + groupingValue.replaceAll("'", "''") + "' )");
                }
            } else {
                sb.append(" AND displayName IS NULL");
            }
            break;
        }
        return sb.toString();
    }

    /**
     * Reports success only when both the superclass swap and the section rebuild succeed, and
     * releases a slot 1 lock either way.
     */
    @Override
    public boolean swapGroupCursor(Cursor messagesCursor, long[] messageIds,
            HashMap subQueryCursors,
            int totalChildCount) {
        boolean success = super.swapGroupCursor(messagesCursor, messageIds, subQueryCursors, totalChildCount);
        boolean sectionsSwapped = this.swapSections(messagesCursor, messageIds);
        itemViewLock.releaseIfMatches(LOCK_TYPE_MESSAGE);
        return sectionsSwapped ? success : false;
    }

    // Modes 0 and 1 label sections by date, mode 2 by the first letter of the display name.
    private boolean swapSections(Cursor messagesCursor, long[] messageIds) {
        boolean success = false;

        // Below KitKat nothing is rebuilt and false is returned, which also makes swapGroupCursor
        // return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A null, closed or empty cursor, or null ids, keeps the previous labels and returns
            // false.
            if (messagesCursor != null && !messagesCursor.isClosed() && messageIds != null
                    && messagesCursor.getCount() > 0) {
                if (this.sectionLabels != null) {
                    this.sectionLabels.clear();
                }
                switch (this.sectionMode) {
                case 0:
                case 1:
                    success = true;
                    // One label is added per position up to messageIds.length, so label i belongs
                    // to row i as long as every move succeeds.
                    for (int i = 0; i < messageIds.length; ++i) {
                        if (messagesCursor.moveToPosition(i)) {
                            this.sectionLabels.add(UiUtilities.getDateSectionLabel(mContext, messagesCursor.getLong(6)));
                        }
                    }
                    break;
                case 2:
                    success = true;
                    for (int i = 0; i < messageIds.length; ++i) {
                        if (messagesCursor.moveToPosition(i)) {
                            String displayName = messagesCursor.getString(3);  //it is displayName
                            // For example "alpha" gives "A"; a null or empty name gives "".
                            sectionLabels.add(
                                    ((displayName != null)? ((!TextUtils.isEmpty(displayName)) ?
                                            displayName.substring(0, 1).toUpperCase() : "") : ""));
                        }
                    }
                    break;
                // An unknown mode leaves the labels cleared and success false.
                default:
                    EmailLog.d("AsusEmail", "SwapSections error");
                }
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * Builds an " AND (...)" clause that LIKE-matches the keyword, with its single quotes doubled.
     * CRITERIA_ALL joins fromList (keyword inside angle brackets), displayName, toList, subject
     * and snippet with OR. CRITERIA_TO alone gives " AND (toList LIKE '%word%')". The first
     * matching test opens the parenthesis and the final append closes it.
     */
    public static String buildSearchSelection(MessageFilter filter) {
        StringBuilder sb = new StringBuilder();
        int criteria = filter.criteria;
        String fil = filter.keyword.replace("'", "''");
        if (criteria == MessageFilter.CRITERIA_FROM || criteria == MessageFilter.CRITERIA_ALL) {
            sb.append(" AND (").append("fromList").append(" LIKE ").append("'%<%")
                .append(fil).append("%>%'");
            sb.append(" OR ").append("displayName").append(" LIKE ").append("'%")
                .append(fil).append("%'");
        }
        if (criteria == MessageFilter.CRITERIA_TO || criteria == MessageFilter.CRITERIA_ALL) {
            sb.append((criteria == MessageFilter.CRITERIA_TO)? " AND (": " OR ").append("toList").append(" LIKE ").append("'%").append(fil).append("%'");
        }
        if (criteria == MessageFilter.CRITERIA_SUBJECT || criteria == MessageFilter.CRITERIA_ALL) {
            sb.append((criteria == MessageFilter.CRITERIA_SUBJECT)? " AND (": " OR ").append("subject").append(" LIKE ").append("'%").append(fil).append("%'");
        }
        if (criteria == MessageFilter.CRITERIA_ALL) {
            sb.append(" OR ").append("snippet").append(" LIKE ").append("'%").append(fil).append("%'");
        }
        return sb.append(")").toString();
    }

    /**
     * Passes the application context to the superclass but keeps the given context for queries and
     * the observer. The observer watches Mailbox.CONTENT_URI and its descendants and stays
     * registered until destroy.
     */
    public GroupedMessagesAdapter(Context context, GroupedMessagesAdapter$Callback callback2,
            boolean grouped, long initialId) {
        super(null, null, context.getApplicationContext(), null);

        this.mailboxTypeCache = new ConcurrentHashMap();
        this.searching = false;
        this.sectionLabels = new ArrayList();
        this.selectedIds = new HashSet();
        this.itemViewLock = new GroupedMessagesAdapter$ItemViewLock(this);
        this.grouped = false;
        this.initialId = -1;
        this.pendingId = -1;
        this.pendingName = "";

        this.contentObserver = new GroupedMessagesAdapter$MyContentObserver(this, new Handler());

        this.mContext = context;
        this.resourceHelper = ResourceHelper.getInstance(context);
        this.callback2 = callback2;
        this.grouped = grouped;
        this.initialId = initialId;

        mContext.getContentResolver().registerContentObserver(
                Mailbox.CONTENT_URI, true, this.contentObserver);
    }

    /**
     * Must agree with getContentUri: groupings 1 and 4 pair a grouped URI with an 18-column
     * projection, and every other grouping uses the message URI with messageProjection.
     */
    public static String[] getProjection(int groupingType) {
        String[] projection = messageProjection;

        switch (groupingType) {
        case 1:
            projection = groupedByThreadProjection;
            break;
        case 4:
            projection = groupedBySubjectProjection;
            break;
        }

        return projection;
    }

    public static Uri getContentUri(int groupingType, int sortType) {
        Uri contentUri = EmailContent$Message.CONTENT_URI;

        switch (groupingType) {
        case 1:
            contentUri = EmailContent$Message.buildGroupedUri(EmailContent$Message.THREAD_GROUP_CONTENT_URI, sortType);
            break;
        case 4:
            contentUri = EmailContent$Message.buildGroupedUri(EmailContent$Message.SUBJECT_GROUP_CONTENT_URI, sortType);
            break;
        }

        return contentUri;
    }

    /**
     * The cast holds because newGroupView and newChildView create MessageListItemV2 views.
     */
    @Override
    protected void bindGroupView(View itemView, Context context, Cursor cursor,
            boolean isExpanded) {
        MessageListItemV2 itemView2 = (MessageListItemV2) itemView;
        itemView2.bindConversation(this, this.layout, cursor, isExpanded);
    }

    @Override
    protected void bindChildView(View itemView, Context context, Cursor cursor, boolean isLastEntry) {
        MessageListItemV2 itemView2 = (MessageListItemV2) itemView;
        itemView2.bindMessage(this, this.layout, cursor, isLastEntry);
    }

    /**
     * Releases a slot 2 lock, the grouped-message slot, after the child cursor changes.
     */
    @Override
    public int swapChildCursor(Cursor messagesCursor, long[] messageIds, String query) {
        int itemCount = super.swapChildCursor(messagesCursor, messageIds, query);

        itemViewLock.releaseIfMatches(LOCK_TYPE_GROUPED_MESSAGE);

        return itemCount;
    }

    GroupedMessagesAdapter$ItemViewLock getItemViewLock() {
        return itemViewLock;
    }

    private static final int LOCK_TYPE_MESSAGE = 1;
    private static final int LOCK_TYPE_GROUPED_MESSAGE = 2;

    /**
     * A search context takes precedence over grouping. Groupings 0 and 3 load plain messages, and
     * every other grouping uses GroupingCursorLoader. Each loader stores maxCount plus one, or 0
     * when maxCount is not positive.
     */
    public static Loader createLoader(Context context, MessageListContext listContext, int maxCount) {
        if (Logging.LOGS) {
            EmailLog.d("AsusEmail", "MessagesAdapter createLoader listContext=" + listContext);
        }
        return (listContext.isSearch()) ? new GroupedMessagesAdapter$SearchCursorLoader(context, listContext, maxCount)
                : ((listContext.getGroupingType() == 0) ||
                        (listContext.getGroupingType() == 3)) ? new GroupedMessagesAdapter$MessagesCursorLoader(context, listContext, maxCount)
                                : new GroupedMessagesAdapter$GroupingCursorLoader(context, listContext, maxCount);
    }

    @Override
    protected View newGroupView(Context context, Cursor c, boolean isExpanded,
            ViewGroup parent) {
        MessageListItemV2 groupItemView = new MessageListItemV2(context);
        groupItemView.setVisibility(View.VISIBLE);

        return groupItemView;
    }

    @Override
    protected View newChildView(Context context, Cursor c, boolean isLastEntry,
            ViewGroup parent) {
        MessageListItemV2 childItemView = new MessageListItemV2(context);
        childItemView.setVisibility(View.VISIBLE);

        return childItemView;
    }

    /**
     * A null view is ignored; without a callback nothing happens for any view.
     */
    public void onItemClicked(MessageListItemV2 view) {
        if (this.callback2 != null) {
            if (view == null) {
                return;
            }
            this.callback2.onItemClicked(view);
        }
    }

    public void onItemLongClicked(MessageListItemV2 view) {
        if (this.callback2 != null) {
            this.callback2.onItemLongClicked(view);
        }
    }

    public Set getSelectedIds() {
        return this.selectedIds;
    }

    /**
     * Replaces the selection with every message id the current cursor covers. A grouped cursor
     * supplies its precomputed groupedIds, or else its column 16 lists. Other cursors supply the
     * stored group ids or, failing that, each group id. The callback is not told the new count,
     * and a null or closed cursor just leaves the selection empty with no redraw.
     */
    public void selectAll() {
        Cursor c = this.getCursor();
        Set ids = getSelectedIds();
        ids.clear();
        if (c != null && !c.isClosed()) {
            if (c instanceof GroupedMessagesAdapter$GroupMessagesCursor) {
                HashSet idSet = ((GroupedMessagesAdapter$GroupMessagesCursor)c).groupedIds;
                if (idSet != null) {
                    ids.addAll(idSet);
                } else {
                    c.moveToPosition(-1);
                    while(c.moveToNext()) {
                        //string contains ids by GROUP_CONCAT
                        for (String id : c.getString(16).split(",")) {
                            ids.add(Long.parseLong(id));
                        }
                    }
                }
            } else {
                long[] allIds = this.getGroupIds(false);
                if (allIds != null) {
                    for (long id : allIds) {
                        ids.add(id);
                    }
                } else {
                    // Without stored ids, fall back to the ids of the visible groups.
                    for (int i = 0; i < getGroupCount(); ++i) {
                        ids.add(this.getGroupId(i));
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Reports through the callback with a null item view and the new selection size.
     */
    public void deselectIds(long[] messageIds) {
        for (long id : messageIds) {
            this.selectedIds.remove(id);
        }
        this.notifyDataSetChanged();
        if (this.callback2 != null) {
            this.callback2.onSelectionCountChanged(null, false, this.selectedIds.size());
        }
    }

    /**
     * Redraws only when something was selected; the callback is not notified.
     */
    public void clearSelection() {
        Set ids = this.getSelectedIds();
        if (ids.size() > 0) {
            ids.clear();
            this.notifyDataSetChanged();
        }
    }

    public void onItemChecked(MessageListItemV2 view, boolean isSelected, boolean isChecked) {
        this.invalidateItem(view, isChecked);
        if (this.callback2 != null) {
            this.callback2.onItemChecked(view, isSelected, isChecked);
        }
    }

    /**
     * Expects the long array that onSaveInstanceState wrote under the same key, and replaces the
     * current selection with it.
     */
    public void restoreState(Bundle savedInstanceState) {
        Set ids = getSelectedIds();
        ids.clear();
        for (long id : savedInstanceState.getLongArray("com.android.email.activity.amax.GroupedMessagesAdapter.checkedItems")) {
            ids.add(id);
        }
        this.notifyDataSetChanged();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putLongArray("com.android.email.activity.amax.GroupedMessagesAdapter.checkedItems",
                Utility.toPrimitiveLongArray(this.getSelectedIds()));
    }

    /**
     * Releases a slot 1 lock after the new group cursor is set.
     */
    @Override
    public boolean setGroupCursor(Cursor cursor) {
        boolean cursorSet = super.setGroupCursor(cursor);
        itemViewLock.releaseIfMatches(LOCK_TYPE_MESSAGE);
        return cursorSet;
    }

    private void invalidateItem(MessageListItemV2 view, boolean checked) {
        view.invalidate();
    }

    boolean isShowMailbox() {
        return this.showMailbox;
    }

    int getListMode() {
        return this.listMode;
    }

    /**
     * The first call for an id queries Mailbox.getMailboxType and stores the result. Later calls
     * return the stored type until the content observer clears the cache.
     */
    int getCachedMailboxType(long mailboxId) {
        int type = -1;

        if (this.mailboxTypeCache.containsKey(mailboxId)) {
            type = (Integer) this.mailboxTypeCache.get(mailboxId);
        } else {
            type = Mailbox.getMailboxType(mContext,
                    mailboxId);
            this.mailboxTypeCache.put(mailboxId, type);
        }

        return type;
    }

    String getQuery() {
        return query;
    }

    String getThreadTopic() {
        return threadTopic;
    }

    @Override
    public Object[] getSections() {
        return sectionLabels.toArray();
    }

    /**
     * Both section lookups go straight to the callback, so they need a non-null callback.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return this.callback2.getSectionPosition(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return this.callback2.getSectionIndex(position);
    }

    /**
     * Undoes the constructor's observer registration and empties the selection; afterwards
     * contentObserver is null.
     */
    public void destroy() {
        mContext.getContentResolver().unregisterContentObserver(this.contentObserver);
        this.contentObserver = null;
        selectedIds.clear();
    }

    public void setSectionMode(int sectionMode) {
        this.sectionMode = sectionMode;
    }

    ResourceHelper getResourceHelper() {
        return this.resourceHelper;
    }

    void setShowMailbox(boolean showMailbox) {
        this.showMailbox = showMailbox;
    }

    void setListMode(int listMode) {
        this.listMode = listMode;
    }

    void setSearching(boolean searching) {
        this.searching = searching;
    }

    boolean isSearching() {
        return this.searching;
    }

    void setQuery(String query) {
        this.query = query;
    }

    public long getInitialId() {
        return this.initialId;
    }

    /**
     * Null and empty topics are both stored as null.
     */
    void setThreadTopic(String threadTopic) {
        if (TextUtils.isEmpty(threadTopic)) {
            this.threadTopic = null;
        } else {
            this.threadTopic = threadTopic;
        }
    }

    /**
     * Returns false without a callback; otherwise the callback decides from the current child
     * cursor count.
     */
    public boolean isGroupSelected() {
        return this.callback2 == null ? false : this.callback2.isGroupSelected(getChildCursorCount());
    }

    void setLayout(ThreePaneLayout threePaneLayout) {
        this.layout = threePaneLayout;
    }

    public long getPendingId() {
        return pendingId;
    }

    public String getPendingName() {
        return pendingName;
    }

    /**
     * Stores the id and name together for getPendingId and getPendingName, which start at -1 and
     * "".
     */
    public void setPending(long pendingId, String pendingName) {
        this.pendingId = pendingId;
        this.pendingName = pendingName;
    }
}
