/*
 * Fills message header metadata from one row of either the 13-column message projection or an
 * 18-column grouped projection, reading every column by index. For grouped rows it also takes the
 * member count, unread count, aggregate flags and member ids. For single rows it leaves those
 * fields to computeGroupedFields.
 */
package com.android.email.activity;

import android.database.Cursor;

import com.android.email.Controller;
import com.android.email.view.MessageHeaderMetadata;
import com.android.emailcommon.utility.Utility;

public class GroupedMessagesAdapter$MessageListItemMetadata extends MessageHeaderMetadata {
    /** True for a row of a grouped (18-column) cursor. */
    boolean grouped;
    int groupedMessageCount;

    public GroupedMessagesAdapter$MessageListItemMetadata() {
        super(true);
    }

    /**
     * isGroupingCursor only switches fromList and ccList between "" and null; whether the row
     * counts as grouped is decided by the column count.
     */
    public void readFromCursor(Cursor cursor, boolean isGroupingCursor) {
        messageId = cursor.getLong(0);
        accountKey = cursor.getLong(2);
        mailboxKey = cursor.getLong(1);
        mDisplayName = cursor.getString(3);
        toList = cursor.getString(4);
        fromList = (isGroupingCursor) ? "" : null;
        ccList = (isGroupingCursor) ? "" : null;
        subject = cursor.getString(5);
        mTimestamp = cursor.getLong(6);
        // A pending read state from Controller takes precedence over the stored read column.
        Boolean result = Controller.getPendingReadState(messageId);
        flagRead = (result == null) ? (cursor.getInt(7) == 1) : result.booleanValue();
        flagSummary = 1;
        flagFavorite = cursor.getInt(8);
        flagLoaded = cursor.getInt(9);
        mFlags = cursor.getInt(10);
        snippet = cursor.getString(11);
        importance = cursor.getInt(12);
        // Column 5 is subject in the message projection and threadTopic in the thread projection.
        this.threadTopic = cursor.getString(5);

        if ((cursor.getColumnCount() == 18)) {
            this.grouped = true;
            this.sortTimestamp = mTimestamp;
            this.allRead = flagRead;
            this.groupedFavorite = flagFavorite;
            this.groupedImportance = importance;
            // Column 14 is 1 when at least one member is read; column 15 is 1 when every member is
            // flagged.
            this.groupedRead = cursor.getInt(14) > 0;
            this.groupedNotFavorite = cursor.getInt(15) > 0;
            this.groupedMessageCount = cursor.getInt(13);
            this.groupingUnreadCount = cursor.getInt(17);
            // For example "12,15,19" gives a three-element array of member ids.
            String[] ids = Utility.splitCommaList(cursor.getString(16));
            this.groupedMessageIds = new long[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                this.groupedMessageIds[i] = Long.parseLong(ids[i]);
            }
        } else {
            this.grouped = false;
            computeGroupedFields();
        }
    }

    public boolean isThread() {
        return grouped;
    }

    public int getMessageCount() {
        // For example a group row with 4 in column 13 returns 4; a single message returns 1.
        return grouped ? groupedMessageCount : 1;
    }

    /** Column 9 (flagAttachment), kept in flagLoaded: bit 1 one attachment, bit 2 several. */
    public int getAttachmentFlags() {
        return flagLoaded;
    }

    /** 1 for a flagged row (for a group: any message flagged), else 0. */
    public int getFlagState() {
        return flagFavorite != 0 ? 1 : 0;
    }

    /**
     * 0 answered, 2 not answered, 1 no response state. The list projections carry no response
     * column, so every row reports 1.
     */
    public int getResponseState() {
        return 1;
    }
}
