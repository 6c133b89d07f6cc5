/*
 * Maps one account folder to a row of the Mailbox table. The row is read from a cursor by restore,
 * written back through toContentValues, and passed between components through a Parcel in a fixed
 * field order. Static helpers run single-column or aggregate queries against the provider: they
 * find mailboxes by type or message, list ids, test whether a folder is synced, and sum the
 * message or unread counters. Instance checks use mType to decide which UI actions apply. Drafts
 * and the outbox are excluded from moving and searching, and types at or above TYPE_NOT_EMAIL are
 * excluded from compose, search and moving.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the Mailbox table: one folder of an account. The triggers DBHelper creates keep
 * unreadCount and messageCount in step with the Message table.
 */
public class Mailbox extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "Mailbox";

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");

    public static final long NO_MAILBOX = -1L;

    // Values of type
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_PARENT = 2;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    // Types from here on hold no mail (calendar, contacts, tasks, ...)
    public static final int TYPE_NOT_EMAIL = 64;

    // Values of syncInterval
    public static final int CHECK_INTERVAL_NEVER = -1;
    /**
     * Push is neither 0 nor -1, so getSyncedMailboxIds and isSyncable both treat a push folder as
     * synced.
     */
    public static final int CHECK_INTERVAL_PUSH = -2;

    /**
     * Each index is the position of its name in CONTENT_PROJECTION, and restore depends on the two
     * staying aligned.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
    public static final int CONTENT_SERVER_ID_COLUMN = 2;
    public static final int CONTENT_PARENT_SERVER_ID_COLUMN = 3;
    public static final int CONTENT_PARENT_KEY_COLUMN = 4;
    public static final int CONTENT_ACCOUNT_KEY_COLUMN = 5;
    public static final int CONTENT_TYPE_COLUMN = 6;
    public static final int CONTENT_DELIMITER_COLUMN = 7;
    public static final int CONTENT_SYNC_KEY_COLUMN = 8;
    public static final int CONTENT_SYNC_LOOKBACK_COLUMN = 9;
    public static final int CONTENT_SYNC_INTERVAL_COLUMN = 10;
    public static final int CONTENT_SYNC_TIME_COLUMN = 11;
    public static final int CONTENT_UNREAD_COUNT_COLUMN = 12;
    public static final int CONTENT_FLAG_VISIBLE_COLUMN = 13;
    public static final int CONTENT_FLAGS_COLUMN = 14;
    public static final int CONTENT_VISIBLE_LIMIT_COLUMN = 15;
    public static final int CONTENT_SYNC_STATUS_COLUMN = 16;
    public static final int CONTENT_MESSAGE_COUNT_COLUMN = 17;
    public static final int CONTENT_LAST_TOUCHED_TIME_COLUMN = 18;
    public static final int CONTENT_UI_SYNC_STATUS_COLUMN = 19;
    public static final int CONTENT_UI_LAST_SYNC_RESULT_COLUMN = 20;
    public static final int CONTENT_LAST_NOTIFIED_MESSAGE_KEY_COLUMN = 21;
    public static final int CONTENT_LAST_NOTIFIED_MESSAGE_COUNT_COLUMN = 22;
    public static final int CONTENT_TOTAL_COUNT_COLUMN = 23;
    public static final int CONTENT_LAST_SEEN_MESSAGE_KEY_COLUMN = 24;
    public static final int CONTENT_SYNC_LOOKBACK_PACE_COLUMN = 25;
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "displayName", "serverId", "parentServerId", "parentKey", "accountKey", "type",
        "delimiter", "syncKey", "syncLookback", "syncInterval", "syncTime", "unreadCount",
        "flagVisible", "flags", "visibleLimit", "syncStatus", "messageCount", "lastTouchedTime",
        "uiSyncStatus", "uiLastSyncResult", "lastNotifiedMessageKey", "lastNotifiedMessageCount",
        "totalCount", "lastSeenMessageKey", "AEsyncLookbackPace"
    };

    /**
     * The two sum projections are SQL aggregate expressions used as column names, so a query
     * returns one row holding the total.
     */
    private static final String[] TYPE_PROJECTION = new String[] {"type"};
    private static final String[] DISPLAY_NAME_PROJECTION = new String[] {"displayName"};
    private static final String[] MAILBOX_KEY_PROJECTION = new String[] {"mailboxKey"};
    private static final String[] UNREAD_COUNT_SUM = new String[] {"sum(unreadCount)"};
    private static final String[] MESSAGE_COUNT_SUM = new String[] {"sum(messageCount)"};

    public String mDisplayName;
    public String mServerId;
    public String mParentServerId;
    /** The parent folder's id; NO_MAILBOX (-1) at the top level, as the folder trees read it. */
    public long mParentKey = NO_MAILBOX;
    public long mAccountKey;
    public int mType;
    /**
     * The character 0 means no delimiter. It is stored as a null column and restored from a null
     * or empty one.
     */
    public char mDelimiter;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mSyncTime;
    public int mUnreadCount;
    /**
     * Stored as the integer 1 or 0. On restore, only exactly 1 reads back as visible.
     */
    public boolean mFlagVisible = true;
    public int mFlags;
    public int mVisibleLimit;
    public String mSyncStatus;
    public int mMessageCount;
    public long mLastTouchedTime;
    public int mUiSyncStatus;
    public int mUiLastSyncResult;
    public long mLastNotifiedMessageKey;
    public int mLastNotifiedMessageCount;
    public int mTotalCount;
    public long mLastSeenMessageKey;
    public int mSyncLookbackPace;

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, Mailbox.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /** The id of the account's mailbox of the type, or -1. */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        // NO_MAILBOX is passed as the value for no match. If several mailboxes of the type exist,
        // the query names no order for which id comes first.
        return EmailContent.getFirstLong(context, CONTENT_URI, ID_PROJECTION,
                "type=? AND accountKey=?",
                new String[] {Integer.toString(type), Long.toString(accountId)}, NO_MAILBOX);
    }

    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        long mailboxId = findMailboxOfType(context, accountId, type);
        // A lookup by type and account yields the id, and a second query loads the full row. When
        // there is no id, null is returned without a second query.
        return mailboxId == NO_MAILBOX ? null : restoreMailboxWithId(context, mailboxId);
    }

    /** The mailbox holding the message, or null. */
    public static Mailbox getMailboxForMessageId(Context context, long messageId) {
        // The mailboxKey column is read from the Message table, then the mailbox is loaded with a
        // second query.
        long mailboxId = EmailContent.getFirstLong(context, EmailContent$Message.CONTENT_URI,
                MAILBOX_KEY_PROJECTION, "_id=?", new String[] {Long.toString(messageId)}, NO_MAILBOX);
        return mailboxId == NO_MAILBOX ? null : restoreMailboxWithId(context, mailboxId);
    }

    /** The type of the mailbox, or -1 when there is no such mailbox. */
    public static int getMailboxType(Context context, long mailboxId) {
        // The column is read as a long and narrowed to an int. The -1 passed in becomes the "no
        // such mailbox" result.
        return (int) EmailContent.getFirstLong(context, CONTENT_URI, TYPE_PROJECTION, "_id=?",
                new String[] {Long.toString(mailboxId)}, -1);
    }

    /** The display name of the mailbox, or null. */
    public static String getDisplayName(Context context, long mailboxId) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, DISPLAY_NAME_PROJECTION,
                "_id=?", new String[] {Long.toString(mailboxId)}, null);
        // A null cursor means the provider could not be reached; this case is not treated as a
        // missing row.
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            // No matching row gives null. The finally block closes the cursor on both paths,
            // including when getString throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The ids of all mailboxes of the account. */
    public static long[] getMailboxIds(Context context, long accountId) {
        return getIds(context, "accountKey=?", new String[] {Long.toString(accountId)});
    }

    /**
     * The ids of the account's mailboxes that are synced (automatically or by push): those set
     * neither to 0 nor to "never" (-1, the value an unticked folder to sync gets).
     */
    public static long[] getSyncedMailboxIds(Context context, long accountId) {
        // Intervals 0 and -1 are excluded, so positive intervals and push (-2) are listed. Under
        // SQL's NOT IN, a row whose syncInterval is NULL does not match either.
        return getIds(context, "accountKey=? AND syncInterval NOT IN (?, ?)",
                new String[] {Long.toString(accountId), "0", Integer.toString(CHECK_INTERVAL_NEVER)});
    }

    /**
     * True when the mailbox is synced: the inbox always (as MailService syncs it), another one
     * when it is synced automatically or by push.
     */
    public static boolean isSyncable(Context context, long mailboxId) {
        // Examples: the inbox with interval -1 gives true through the type test. A mail folder
        // with 15 or -2 gives true. A folder with 0, -1 or NULL gives false. The count is greater
        // than 0 only when the given id matches.
        return EmailContent.count(context, CONTENT_URI,
                "_id=? AND (type=? OR (syncInterval NOT IN (0, ?) AND syncInterval IS NOT NULL))",
                new String[] {Long.toString(mailboxId), Integer.toString(TYPE_INBOX),
                        Integer.toString(CHECK_INTERVAL_NEVER)}) > 0;
    }

    public static int getMessageCountByMailboxType(Context context, int type) {
        // There is no account filter, so the total covers every account's mailboxes of this type.
        return sum(context, MESSAGE_COUNT_SUM, "type=?", new String[] {Integer.toString(type)});
    }

    public static int getUnreadCountByMailboxType(Context context, int type) {
        return sum(context, UNREAD_COUNT_SUM, "type=?", new String[] {Integer.toString(type)});
    }

    public static int getMessageCountByAccountAndType(Context context, long accountId, int type) {
        return sum(context, MESSAGE_COUNT_SUM, "type=? AND accountKey=?",
                new String[] {Integer.toString(type), Long.toString(accountId)});
    }

    public static int getUnreadCountByAccountAndType(Context context, long accountId, int type) {
        return sum(context, UNREAD_COUNT_SUM, "type=? AND accountKey=?",
                new String[] {Integer.toString(type), Long.toString(accountId)});
    }

    private static int sum(Context context, String[] projection, String selection, String[] args) {
        // 0 is passed as the fallback value. The summed long is narrowed to an int, so a total
        // beyond the int range would wrap.
        return (int) EmailContent.getFirstLong(context, CONTENT_URI, projection, selection, args, 0);
    }

    private static long[] getIds(Context context, String selection, String[] args) {
        // No sort order is passed, so the ids come back in whatever order the provider returns.
        return getIds(context, CONTENT_URI, selection, args, null);
    }

    /** Reply, forward and the like make no sense for a message still in drafts or the outbox. */
    public static boolean showsHeaderActions(int type) {
        // Takes a type rather than a Mailbox, so callers can decide from the type alone.
        return type != TYPE_DRAFTS && type != TYPE_OUTBOX;
    }

    /** Only mail mailboxes have a compose button. */
    public boolean allowsCompose() {
        return mType < TYPE_NOT_EMAIL;
    }

    /** Server search runs in mail mailboxes other than drafts and the outbox. */
    public boolean canSearch(String protocol) {
        // The protocol only needs to be non-null here. Its value does not take part in the check.
        return protocol != null && mType < TYPE_NOT_EMAIL && mType != TYPE_DRAFTS && mType != TYPE_OUTBOX;
    }

    /** Messages cannot be moved out of the drafts and outbox, nor out of non-mail folders. */
    public boolean canHaveMessagesMoved() {
        // The same type rules as canSearch, without the protocol check.
        return mType != TYPE_DRAFTS && mType != TYPE_OUTBOX && mType < TYPE_NOT_EMAIL;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mDisplayName = cursor.getString(CONTENT_DISPLAY_NAME_COLUMN);
        mServerId = cursor.getString(CONTENT_SERVER_ID_COLUMN);
        mParentServerId = cursor.getString(CONTENT_PARENT_SERVER_ID_COLUMN);
        mParentKey = cursor.getLong(CONTENT_PARENT_KEY_COLUMN);
        mAccountKey = cursor.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
        mType = cursor.getInt(CONTENT_TYPE_COLUMN);
        String delimiter = cursor.getString(CONTENT_DELIMITER_COLUMN);
        // Only the first character of the stored text is used; null or empty text gives the
        // character 0.
        mDelimiter = delimiter == null || delimiter.isEmpty() ? 0 : delimiter.charAt(0);
        mSyncKey = cursor.getString(CONTENT_SYNC_KEY_COLUMN);
        mSyncLookback = cursor.getInt(CONTENT_SYNC_LOOKBACK_COLUMN);
        mSyncInterval = cursor.getInt(CONTENT_SYNC_INTERVAL_COLUMN);
        mSyncTime = cursor.getLong(CONTENT_SYNC_TIME_COLUMN);
        mUnreadCount = cursor.getInt(CONTENT_UNREAD_COUNT_COLUMN);
        mFlagVisible = cursor.getInt(CONTENT_FLAG_VISIBLE_COLUMN) == 1;
        mFlags = cursor.getInt(CONTENT_FLAGS_COLUMN);
        mVisibleLimit = cursor.getInt(CONTENT_VISIBLE_LIMIT_COLUMN);
        mSyncStatus = cursor.getString(CONTENT_SYNC_STATUS_COLUMN);
        mMessageCount = cursor.getInt(CONTENT_MESSAGE_COUNT_COLUMN);
        mLastTouchedTime = cursor.getLong(CONTENT_LAST_TOUCHED_TIME_COLUMN);
        mUiSyncStatus = cursor.getInt(CONTENT_UI_SYNC_STATUS_COLUMN);
        mUiLastSyncResult = cursor.getInt(CONTENT_UI_LAST_SYNC_RESULT_COLUMN);
        mLastNotifiedMessageKey = cursor.getLong(CONTENT_LAST_NOTIFIED_MESSAGE_KEY_COLUMN);
        mLastNotifiedMessageCount = cursor.getInt(CONTENT_LAST_NOTIFIED_MESSAGE_COUNT_COLUMN);
        mTotalCount = cursor.getInt(CONTENT_TOTAL_COUNT_COLUMN);
        mLastSeenMessageKey = cursor.getLong(CONTENT_LAST_SEEN_MESSAGE_KEY_COLUMN);
        mSyncLookbackPace = cursor.getInt(CONTENT_SYNC_LOOKBACK_PACE_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("serverId", mServerId);
        values.put("parentServerId", mParentServerId);
        values.put("parentKey", mParentKey);
        values.put("accountKey", mAccountKey);
        values.put("type", mType);
        // This mirrors restore: the character 0 is written as NULL, so a folder with no delimiter
        // keeps none after a round trip.
        values.put("delimiter", mDelimiter == 0 ? null : String.valueOf(mDelimiter));
        values.put("syncKey", mSyncKey);
        values.put("syncLookback", mSyncLookback);
        values.put("syncInterval", mSyncInterval);
        values.put("syncTime", mSyncTime);
        values.put("unreadCount", mUnreadCount);
        values.put("flagVisible", mFlagVisible ? 1 : 0);
        values.put("flags", mFlags);
        values.put("visibleLimit", mVisibleLimit);
        values.put("syncStatus", mSyncStatus);
        values.put("messageCount", mMessageCount);
        values.put("lastTouchedTime", mLastTouchedTime);
        values.put("uiSyncStatus", mUiSyncStatus);
        values.put("uiLastSyncResult", mUiLastSyncResult);
        values.put("lastNotifiedMessageKey", mLastNotifiedMessageKey);
        values.put("lastNotifiedMessageCount", mLastNotifiedMessageCount);
        values.put("totalCount", mTotalCount);
        values.put("lastSeenMessageKey", mLastSeenMessageKey);
        values.put("AEsyncLookbackPace", mSyncLookbackPace);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order and types must match the Mailbox(Parcel) constructor field for field, or
        // every later field is misread.
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mServerId);
        dest.writeString(mParentServerId);
        dest.writeLong(mParentKey);
        dest.writeLong(mAccountKey);
        dest.writeInt(mType);
        // The char goes through the parcel as an int and is cast back to char when read.
        dest.writeInt(mDelimiter);
        dest.writeString(mSyncKey);
        dest.writeInt(mSyncLookback);
        dest.writeInt(mSyncInterval);
        dest.writeLong(mSyncTime);
        dest.writeInt(mUnreadCount);
        dest.writeInt(mFlagVisible ? 1 : 0);
        dest.writeInt(mFlags);
        dest.writeInt(mVisibleLimit);
        dest.writeString(mSyncStatus);
        dest.writeInt(mMessageCount);
        dest.writeLong(mLastTouchedTime);
        dest.writeInt(mUiSyncStatus);
        dest.writeInt(mUiLastSyncResult);
        dest.writeLong(mLastNotifiedMessageKey);
        dest.writeInt(mLastNotifiedMessageCount);
        dest.writeInt(mTotalCount);
        dest.writeLong(mLastSeenMessageKey);
        dest.writeInt(mSyncLookbackPace);
    }

    public Mailbox(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mDisplayName = in.readString();
        mServerId = in.readString();
        mParentServerId = in.readString();
        mParentKey = in.readLong();
        mAccountKey = in.readLong();
        mType = in.readInt();
        mDelimiter = (char) in.readInt();
        mSyncKey = in.readString();
        mSyncLookback = in.readInt();
        mSyncInterval = in.readInt();
        mSyncTime = in.readLong();
        mUnreadCount = in.readInt();
        mFlagVisible = in.readInt() == 1;
        mFlags = in.readInt();
        mVisibleLimit = in.readInt();
        mSyncStatus = in.readString();
        mMessageCount = in.readInt();
        mLastTouchedTime = in.readLong();
        mUiSyncStatus = in.readInt();
        mUiLastSyncResult = in.readInt();
        mLastNotifiedMessageKey = in.readLong();
        mLastNotifiedMessageCount = in.readInt();
        mTotalCount = in.readInt();
        mLastSeenMessageKey = in.readLong();
        mSyncLookbackPace = in.readInt();
    }

    public static final Parcelable.Creator<Mailbox> CREATOR = new Parcelable.Creator<Mailbox>() {
        @Override
        public Mailbox createFromParcel(Parcel in) {
            return new Mailbox(in);
        }

        @Override
        public Mailbox[] newArray(int size) {
            return new Mailbox[size];
        }
    };
}
