package com.android.email;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.service.MessageFilter;

/**
 * What a message list shows: the messages of one account's mailbox (or a combined mailbox),
 * grouped, sorted, filtered or searched.
 *
 * Grouping modes: 0 none, 1 by conversation topic, 3 sorted by sender, 4 by sender. Grouping
 * types say which rows a loader reads: 0 and 3 plain messages, 1 and 4 group heads, 2 the
 * messages of one topic and 5 those of one sender (the grouping value). The sort order is the
 * sort mode of Preferences (0 newest first, 1 oldest first, ...).
 */
public class MessageListContext implements Parcelable {
    public final long mAccountId;
    private final long mMailboxId;
    private final int mGroupingMode;
    private final int mGroupingType;
    private final String mGroupingValue;
    private final int mSortOrder;
    private final boolean mUnreadOnly;
    private final boolean mDefaultInboxSent;
    private final MessageFilter mFilter;
    private final MessageFilter mSearchParams;
    private final boolean mServerSearch;
    private final long mSearchMailboxId;

    public MessageListContext(long accountId, long mailboxId, int groupingMode, int groupingType,
            String groupingValue, int sortOrder, boolean unreadOnly, boolean defaultInboxSent,
            MessageFilter filter, MessageFilter searchParams, boolean serverSearch,
            long searchMailboxId) {
        mAccountId = accountId;
        mMailboxId = mailboxId;
        mGroupingMode = groupingMode;
        mGroupingType = groupingType;
        mGroupingValue = groupingValue;
        mSortOrder = sortOrder;
        mUnreadOnly = unreadOnly;
        mDefaultInboxSent = defaultInboxSent;
        mFilter = filter;
        mSearchParams = searchParams;
        mServerSearch = serverSearch;
        mSearchMailboxId = searchMailboxId;
    }

    /** A plain list of a mailbox. */
    public static MessageListContext create(long accountId, long mailboxId, int groupingMode,
            int sortOrder) {
        return new MessageListContext(accountId, mailboxId, groupingMode, groupingMode, null,
                sortOrder, false, false, null, null, false, -1);
    }

    public static MessageListContext createMailbox(long accountId, long mailboxId, int sortOrder,
            boolean defaultInboxSent) {
        return new MessageListContext(accountId, mailboxId, 0, 0, null, sortOrder, false,
                defaultInboxSent, null, null, false, -1);
    }

    /** A mailbox grouped by conversation topic. */
    public static MessageListContext createMailboxContext(long accountId, long mailboxId,
            MessageFilter filter, int groupingMode, int sortOrder, boolean defaultInboxSent) {
        return new MessageListContext(accountId, mailboxId, 1, 1, null, sortOrder, false,
                defaultInboxSent, filter, null, false, -1);
    }

    /** A mailbox grouped by sender. */
    public static MessageListContext createGroupedMailboxContext(long accountId, long mailboxId,
            MessageFilter filter, int groupingMode, int sortOrder, boolean defaultInboxSent) {
        return new MessageListContext(accountId, mailboxId, 4, 4, null, sortOrder, false,
                defaultInboxSent, filter, null, false, -1);
    }

    /** A mailbox sorted by sender, ungrouped. */
    public static MessageListContext createMailboxGrouped(long accountId, long mailboxId,
            MessageFilter filter, int sortOrder, boolean defaultInboxSent) {
        return new MessageListContext(accountId, mailboxId, 3, 3, null, sortOrder, false,
                defaultInboxSent, filter, null, false, -1);
    }

    /** The messages of one conversation topic. */
    public static MessageListContext forChildGroup(long accountId, long mailboxId, String topic,
            int groupingMode, MessageFilter filter, int sortOrder, boolean defaultInboxSent) {
        return new MessageListContext(accountId, mailboxId, groupingMode, 2, topic, sortOrder,
                false, defaultInboxSent, filter, null, false, -1);
    }

    /** The messages of one sender. */
    public static MessageListContext forSecondaryChildGroup(long accountId, long mailboxId,
            String sender, int groupingMode, MessageFilter filter, int sortOrder,
            boolean defaultInboxSent) {
        return new MessageListContext(accountId, mailboxId, groupingMode, 5, sender, sortOrder,
                false, defaultInboxSent, filter, null, false, -1);
    }

    public long getMailboxId() {
        return mMailboxId;
    }

    public int getGroupingMode() {
        return mGroupingMode;
    }

    public int getGroupingType() {
        return mGroupingType;
    }

    public String getGroupingValue() {
        return mGroupingValue;
    }

    /** A list of groups, each standing for several messages. */
    public boolean isThreaded() {
        return mGroupingType == 1 || mGroupingType == 4;
    }

    /** Which column groups and sorts first: as the grouping mode. */
    public int getSortField() {
        return mGroupingMode;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public int getSortType() {
        return mSortOrder;
    }

    public int getSortDirection() {
        return mSortOrder;
    }

    /** How a search narrows a list: by topic (1) or by sender (4), as the grouping mode. */
    public int getSearchMode() {
        return mGroupingMode;
    }

    public boolean isUnreadOnly() {
        return mUnreadOnly;
    }

    /** What narrows the list: a filter (such as a sender), else the search's query. */
    public MessageFilter getMessageFilter() {
        return mFilter != null ? mFilter : mSearchParams;
    }

    public boolean hasFilter() {
        return mFilter != null;
    }

    public MessageFilter getSearchParams() {
        return mSearchParams;
    }

    public boolean isSearch() {
        return mSearchParams != null;
    }

    public boolean isRemoteSearch() {
        return mServerSearch;
    }

    /** The mailbox that holds the results of a server search. */
    public long getSearchMailboxId() {
        return mSearchMailboxId;
    }

    public String getQueryText() {
        MessageFilter f = mSearchParams != null ? mSearchParams : mFilter;
        return f == null ? null : f.mQueryString;
    }

    /** The list of a real mailbox (not a combined one) that is not a search. */
    public boolean isFolderView() {
        return mMailboxId >= 0 && mSearchParams == null;
    }

    /** A search is not kept across a restart of the screen. */
    public boolean isRestorable() {
        return mSearchParams == null;
    }

    @Override
    public String toString() {
        return "[MessageListContext " + mAccountId + ":" + mMailboxId + " grouping "
                + mGroupingMode + "/" + mGroupingType + " sort " + mSortOrder
                + (mFilter != null ? " filter " + mFilter : "")
                + (mSearchParams != null ? " search " + mSearchParams : "") + "]";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mAccountId);
        dest.writeLong(mMailboxId);
        dest.writeInt(mGroupingMode);
        dest.writeInt(mGroupingType);
        dest.writeString(mGroupingValue);
        dest.writeInt(mSortOrder);
        dest.writeInt(mUnreadOnly ? 1 : 0);
        dest.writeInt(mDefaultInboxSent ? 1 : 0);
        dest.writeParcelable(mFilter, flags);
        dest.writeParcelable(mSearchParams, flags);
        dest.writeInt(mServerSearch ? 1 : 0);
        dest.writeLong(mSearchMailboxId);
    }

    public static final Parcelable.Creator<MessageListContext> CREATOR =
            new Parcelable.Creator<MessageListContext>() {
        public MessageListContext createFromParcel(Parcel in) {
            ClassLoader loader = MessageFilter.class.getClassLoader();
            return new MessageListContext(in.readLong(), in.readLong(), in.readInt(),
                    in.readInt(), in.readString(), in.readInt(), in.readInt() != 0,
                    in.readInt() != 0, (MessageFilter) in.readParcelable(loader),
                    (MessageFilter) in.readParcelable(loader), in.readInt() != 0,
                    in.readLong());
        }

        public MessageListContext[] newArray(int size) {
            return new MessageListContext[size];
        }
    };
}
