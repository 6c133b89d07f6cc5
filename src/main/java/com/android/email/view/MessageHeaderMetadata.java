/*
 * Holds the header values of one message-list row, for either a single message or a group of
 * messages, together with the column lists used to query them. resetFields puts every field into a
 * known default state. computeGroupedFields copies a single message's values into the group
 * fields, so one message can be handled like a group of one. The aggregate aliases declared here
 * are the names Utils.buildGroupedOrderBy sorts on.
 */
package com.android.email.view;

public class MessageHeaderMetadata {
    /**
     * Per-message projection for ungrouped list queries.
     */
    public static final String[] HEADER_COLUMNS = {"_id", "accountKey", "mailboxKey", "displayName", "fromList", "toList", "ccList", "subject", "threadTopic", "timeStamp", "flagRead", "flagLoaded", "flagFavorite", "flagAttachment", "flags", "snippet", "AEimportance"};
    /**
     * Repeats the per-message columns and adds aggregates over whatever GROUP BY the query
     * supplies. groupingFlagRead is 1 only when no member has flagRead 0, so members read {1,0}
     * give 0. groupingFlagFavorite is 1 when any member is a favorite. groupingImportance is 2 if
     * any member has AEimportance 2, otherwise 1 if the importances sum to non-zero, otherwise 0.
     * For example, {0,1} gives 1 and {1,2} gives 2. The last columns give the member count, the
     * unread count and the comma-joined ids.
     */
    public static final String[] GROUPED_HEADER_COLUMNS = {"_id", "accountKey", "mailboxKey", "displayName", "fromList", "toList", "ccList", "subject", "threadTopic", "timeStamp", "flagRead", "flagLoaded", "flagFavorite", "flagAttachment", "flags", "snippet", "AEimportance", "timeStamp", "CASE SUM(CASE flagRead WHEN 0 THEN 1 ELSE 0 END) WHEN 0 THEN 1 ELSE 0 END AS groupingFlagRead", "CASE SUM(flagFavorite) WHEN 0 THEN 0 ELSE 1 END AS groupingFlagFavorite", "CASE SUM(CASE AEimportance WHEN 2 THEN 1 ELSE 0 END) WHEN 0 THEN (CASE SUM(AEimportance) WHEN 0 THEN 0 ELSE 1 END) ELSE 2 END AS groupingImportance", "CASE SUM(flagRead) WHEN 0 THEN 0 ELSE 1 END", "CASE SUM(CASE flagFavorite WHEN 0 THEN 1 ELSE 0 END) WHEN 0 THEN 1 ELSE 0 END", "COUNT(_id)", "SUM(CASE flagRead WHEN 1 THEN 0 ELSE 1 END)", "GROUP_CONCAT(_id)"};
    protected String ccList;
    protected String fromList;
    protected String toList;
    protected long mailboxKey;
    protected long mTimestamp;
    protected boolean flagRead;
    protected int flagSummary;
    protected int flagFavorite;
    protected int flagLoaded;
    protected int mFlags;
    protected int importance;
    protected boolean flagAttachment;
    protected String snippet;
    protected String subject;
    protected String threadTopic;
    protected long sortTimestamp;
    protected boolean allRead;
    protected int groupedFavorite;
    protected int groupedImportance;
    protected boolean groupedRead;
    protected boolean groupedNotFavorite;
    protected int groupingFlagRead;
    protected int groupingUnreadCount;
    protected long[] groupedMessageIds;
    protected long messageId;
    protected long accountKey;
    protected String mDisplayName;

    public MessageHeaderMetadata() {
        this(false);
    }

    /**
     * emptyStrings chooses whether the text fields start as "" or null.
     */
    public MessageHeaderMetadata(boolean emptyStrings) {
        resetFields(emptyStrings);
    }

    /**
     * -1 marks ids that have not been set. Flags default to read, not favorite and importance 1,
     * and group fields match a group of one read, non-favorite message with no known id.
     */
    protected void resetFields(boolean emptyStrings) {
        this.messageId = -1L;
        this.accountKey = -1L;
        this.mailboxKey = -1L;
        this.mTimestamp = 0L;
        this.flagRead = true;
        this.flagSummary = 0;
        this.flagFavorite = 0;
        this.flagLoaded = 0;
        this.mFlags = 0;
        this.importance = 1;
        this.flagAttachment = false;
        this.sortTimestamp = 0L;
        this.allRead = true;
        this.groupedFavorite = 0;
        this.groupedImportance = 1;
        this.groupedRead = true;
        this.groupedNotFavorite = true;
        this.groupingFlagRead = 0;
        this.groupingUnreadCount = 0;
        // A new array is assigned on each reset, so an array obtained earlier from
        // getGroupedMessageIds keeps its old contents.
        this.groupedMessageIds = new long[]{-1};
        if (emptyStrings) {
            this.mDisplayName = "";
            this.fromList = "";
            this.toList = "";
            this.ccList = "";
            this.subject = "";
            this.threadTopic = "";
            this.snippet = "";
            return;
        }
        this.mDisplayName = null;
        this.fromList = null;
        this.toList = null;
        this.ccList = null;
        this.subject = null;
        this.threadTopic = null;
        this.snippet = null;
    }

    public String getDisplayName() {
        return this.mDisplayName;
    }

    public int getFlags() {
        return this.mFlags;
    }

    public String getSubject() {
        return this.subject;
    }

    public long getMessageId() {
        return this.messageId;
    }

    public long[] getGroupedMessageIds() {
        // Returns the internal array itself, so changes a caller makes to it are seen by this
        // object.
        return this.groupedMessageIds;
    }

    public boolean isRead() {
        return this.flagRead;
    }

    /**
     * Copies single-message values into the group fields. For example, unread message 42 with
     * flagFavorite 1 gives groupingFlagRead 0, groupingUnreadCount 1, groupedNotFavorite false and
     * groupedMessageIds {42]. These match what the SQL aggregates produce for a group holding only
     * that message.
     */
    protected void computeGroupedFields() {
        this.sortTimestamp = this.mTimestamp;
        this.allRead = this.flagRead;
        this.groupedFavorite = this.flagFavorite;
        this.groupedImportance = this.importance;
        this.groupedRead = this.flagRead;
        this.groupedNotFavorite = this.flagFavorite == 0;
        this.groupingFlagRead = this.flagRead ? 1 : 0;
        this.groupingUnreadCount = this.flagRead ? 0 : 1;
        this.groupedMessageIds = new long[]{this.messageId};
    }

    public long getAccountKey() {
        return this.accountKey;
    }

    public long getMailboxKey() {
        return this.mailboxKey;
    }

    public String getToList() {
        return this.toList;
    }

    public long getTimestamp() {
        return this.mTimestamp;
    }

    public int getFlagFavorite() {
        return this.flagFavorite;
    }

    public int getFlagLoaded() {
        return this.flagLoaded;
    }

    public String getSnippet() {
        return this.snippet;
    }

    public int getImportance() {
        return this.importance;
    }

    public boolean getFlagAttachment() {
        return this.flagAttachment;
    }

    public int getGroupingFlagRead() {
        return this.groupingFlagRead;
    }

    public int getGroupingUnreadCount() {
        return this.groupingUnreadCount;
    }
}
