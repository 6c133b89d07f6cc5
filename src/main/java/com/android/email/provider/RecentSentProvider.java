/*
 * Keeps recently used email addresses with send and receive counts and the time of last use, and
 * offers them to the contacts provider as a directory. A directory-list query returns one fixed
 * row. A filter query returns addresses starting with the typed text, newest first, and is
 * answered only while the setting is on and the caller's uid belongs to the contacts provider.
 * Writes reach this instance in-process through recordAddresses, which calls updateRecord per
 * address and then purgeOldRecords; every path shares one lazily opened database.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;

import com.android.email.Preferences;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

/**
 * Serves recently used email addresses as a contacts directory. Through the provider interface it
 * answers queries only; insert, delete and update throw. Rows are written only through
 * recordAddress (by recordAddresses, on sending and on receiving mail), clearAll and
 * purgeOldRecords.
 */
public class RecentSentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.teltario.email.directory.provider";
    public static final Uri recentAddressUri = Uri.parse("content://com.teltario.email.directory.provider/RecentEmailAddress");
    /**
     * With -1 as the no-match code, unknown URIs fall to the default case of query and get null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Column order matters: updateRecord reads out_count at position 2 and in_count at position 3.
     */
    static final String[] recentColumns = new String[]{"id", "address", "out_count", "in_count"};
    /**
     * Opened on first use by getDatabase and shared by queries and writes; shutdown closes and
     * clears it.
     */
    private SQLiteDatabase database;

    public RecentSentProvider() {
    }

    static {
        uriMatcher.addURI(AUTHORITY, "directories", 0);
        // The * stands for one path segment, which query reads back as the filter text.
        uriMatcher.addURI(AUTHORITY, "data/emails/filter/*", 1);
    }

    /**
     * Defaults of out_count 1 and in_count 0 make a bare insert count as one sent message;
     * updateRecord overrides both for a first IN.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE RecentEmailAddress (id INTEGER PRIMARY KEY,address TEXT,date INTEGER,out_count INTEGER DEFAULT 1,in_count INTEGER DEFAULT 0);");
    }

    /**
     * Does no work at startup; the database opens on the first getDatabase call.
     */
    public boolean onCreate() {
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 0:
                // Requires a non-null projection: each known directory column gets the fixed value
                // below, any other column stays null, and exactly one row is returned.
                MatrixCursor cursor = new MatrixCursor(projection);
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String projCol = projection[i];
                    if (projCol.equals("accountName")) {
                        values[i] = "RSProvider";
                    } else if (projCol.equals("accountType")) {
                        values[i] = "RSProvider";
                    } else if (projCol.equals("typeResourceId")) {
                        values[i] = "RSProvider";
                    } else if (projCol.equals("displayName")) {
                        values[i] = "RSProvider";
                    } else if (projCol.equals("exportSupport")) {
                        values[i] = Integer.valueOf(1);
                    } else if (projCol.equals("shortcutSupport")) {
                        values[i] = Integer.valueOf(0);
                    }
                }
                cursor.addRow(values);
                return cursor;
            case 1:
                // account_name must equal the name this directory reports as accountName, so only
                // requests aimed at this directory are answered.
                if (hasContactsAccess(getContext())) {
                    String filter = uri.getLastPathSegment();
                    if ("RSProvider".equals(uri.getQueryParameter("account_name"))) {
                        String limit = uri.getQueryParameter("limit");
                        if (filter == null) {
                            return null;
                        }
                        // The database and preference reads then run as this process rather than
                        // the caller; finally restores the caller's identity even if the query
                        // throws.
                        long identity = Binder.clearCallingIdentity();
                        try {
                            Cursor c = queryRecentAddresses(getContext(), filter, limit, projection);
                            return c;
                        } finally {
                            Binder.restoreCallingIdentity(identity);
                        }
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * False while recording is disabled; otherwise true only when a package sharing the calling
     * uid is the contacts provider package.
     */
    private boolean hasContactsAccess(Context context) {
        boolean z = false;
        PackageManager pm = context.getPackageManager();
        Preferences preferences = Preferences.getInstance(context);
        if (!preferences.isRecentSentEnabled()) {
            return z;
        }
        for (String packageName : pm.getPackagesForUid(Binder.getCallingUid())) {
            if (packageName.equals("com.android.providers.contacts")) {
                return true;
            }
        }
        return z;
    }

    private Cursor queryRecentAddresses(Context context, String data1, String limit, String[] projection) {
        // Null comes back with no accounts, with no match, or on any exception, never an empty
        // cursor.
        if (EmailContent.count(context, Account.CONTENT_URI) == 0) {
            return null;
        }
        int displayNameIndex = -1;
        int alt_displayNameIndex = -1;
        int data1Index = -1;
        int idIndex = -1;
        int resultCount = projection.length;
        // Finds where each supported column sits in the caller's projection; a column not
        // requested keeps -1 and is never filled, and others such as lookup stay null.
        for (int i = 0; i < resultCount; i++) {
            String column = projection[i];
            if ("display_name".equals(column) || "display_name".equals(column)) {
                displayNameIndex = i;
            } else if ("display_name_alt".equals(column)) {
                alt_displayNameIndex = i;
            } else if ("data1".equals(column)) {
                data1Index = i;
            } else if ("_id".equals(column)) {
                idIndex = i;
            } else if ("lookup".equals(column)) {
                // the lookup column is left empty
            }
        }
        Cursor cursor = null;
        try {
            Object[] values = new Object[projection.length];
            // ORDER BY and LIMIT sit inside the selection because query's own orderBy and limit
            // are null. The filter becomes a prefix pattern: "an" with limit "5" yields "an%" and
            // the five newest matches. A null limit becomes -1, which SQLite treats as no limit.
            cursor = getDatabase(context).query("RecentEmailAddress", recentColumns, "date > 0 AND address LIKE ? COLLATE NOCASE ORDER BY date DESC LIMIT ?", new String[]{data1 + "%", limit == null ? "-1" : limit}, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                EmailLog.d("RSProvider", "Hasn't found any recent sent address");
                return null;
            }
            MatrixCursor result = new MatrixCursor(projection);
            int columnIndex = cursor.getColumnIndex("address");
            // The same values array is refilled for each row; the indexes never change, so every
            // filled slot is overwritten before the next addRow.
            for (int j = 0; j < cursor.getCount(); j++) {
                cursor.moveToNext();
                if (displayNameIndex != -1) {
                    values[displayNameIndex] = "RSProvider";
                }
                if (alt_displayNameIndex != -1) {
                    values[alt_displayNameIndex] = "RSProvider";
                }
                if (data1Index != -1) {
                    values[data1Index] = cursor.getString(columnIndex);
                }
                if (idIndex != -1) {
                    // _id is the row's 1-based position in this result, not the table id: the
                    // newest match gets 1.
                    values[idIndex] = Integer.valueOf(j + 1);
                }
                result.addRow(values);
            }
            EmailLog.d("RSProvider", "Has found recent sent address: " + result.getCount());
            return result;
        } catch (Exception e) {
            EmailLog.d("RSProvider", "Fail to read recent sent db:" + e.getMessage());
            return null;
        } finally {
            // The source cursor is closed on every path; the returned MatrixCursor holds its own
            // rows.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Synchronized so the look-up and the following insert or update cannot interleave with
     * another call on this instance. Matching ignores letter case, so addresses differing only in
     * case share one row, which keeps the spelling it was first stored with.
     */
    private synchronized void updateRecord(String address, long timestamp, RecentSentProvider$UpdateOperation updateOperation) {
        SQLiteDatabase db = getDatabase(getContext());
        Cursor find = db.query("RecentEmailAddress", recentColumns, "address = ? COLLATE NOCASE", new String[]{address}, null, null, null);
        try {
            if (find == null || !find.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("address", address);
                values.put("date", Long.valueOf(timestamp));
                // A first OUT relies on the column defaults (out 1, in 0); a first IN sets out 0
                // and in 1.
                if (RecentSentProvider$UpdateOperation.IN.equals(updateOperation)) {
                    values.put("out_count", Integer.valueOf(0));
                    values.put("in_count", Integer.valueOf(1));
                }
                EmailLog.d("RSProvider", "Add new record into recent sent db: " + db.insert("RecentEmailAddress", null, values));
            } else {
                ContentValues values2 = new ContentValues();
                values2.put("date", Long.valueOf(timestamp));
                // An existing row gets the new date and one counter raised from the value just
                // read: out_count 3 becomes 4 on OUT while in_count stays.
                switch (updateOperation) {
                    case OUT:
                        values2.put("out_count", Integer.valueOf(find.getInt(2) + 1));
                        break;
                    case IN:
                        values2.put("in_count", Integer.valueOf(find.getInt(3) + 1));
                        break;
                    default:
                        break;
                }
                // Uses the same case-insensitive match as the look-up, so every row matching the
                // address changes.
                EmailLog.d("RSProvider", "Update record into recent sent db: " + db.update("RecentEmailAddress", values2, "address = ? COLLATE NOCASE", new String[]{address}));
            }
        } finally {
            if (find != null) {
                find.close();
            }
        }
    }

    /**
     * Does not check the recording setting; recordAddresses does that before calling it.
     */
    public void recordAddress(String address, long timestamp, RecentSentProvider$UpdateOperation updateOperation) {
        updateRecord(address, timestamp, updateOperation);
    }

    /**
     * Records each address of the packed lists as used now (sent to: OUT, received from: IN) in
     * the provider of this process, while the setting keeps recording on, then purges the records
     * older than 30 days.
     */
    public static void recordAddresses(Context context, RecentSentProvider$UpdateOperation operation,
            String... packedLists) {
        if (!Preferences.getInstance(context).isRecentSentEnabled()) {
            return;
        }
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        // Null when no provider is registered under the authority; nothing is recorded then.
        if (client == null) {
            return;
        }
        try {
            // getLocalContentProvider is non-null only when the provider runs in this process;
            // otherwise nothing is recorded.
            if (client.getLocalContentProvider() instanceof RecentSentProvider) {
                RecentSentProvider provider = (RecentSentProvider) client.getLocalContentProvider();
                // One timestamp serves every address and the purge cutoff, so the purge never
                // removes addresses this call just recorded.
                long now = System.currentTimeMillis();
                for (String packedList : packedLists) {
                    for (Address address : Address.unpack(packedList)) {
                        provider.recordAddress(address.getAddress(), now, operation);
                    }
                }
                provider.purgeOldRecords(now);
            }
        } finally {
            client.release();
        }
    }

    /**
     * Deletes every row, whatever the recording setting.
     */
    public void clearAll() {
        getDatabase(getContext()).delete("RecentEmailAddress", null, null);
        EmailLog.d("RSProvider", "Clear all date sorted in recent email address table");
    }

    /**
     * The cutoff is timeInMills minus 2592000000 ms (30 × 86400000). With timeInMills
     * 3000000000000, rows dated before 2997408000000 are deleted, and a row dated exactly at the
     * cutoff stays.
     */
    public void purgeOldRecords(long timeInMills) {
        // keeps only records from the last 30 days
        EmailLog.d("RSProvider", "Purge out of date records in recent email address table: " + getDatabase(getContext()).delete("RecentEmailAddress", "date < ?", new String[]{String.valueOf(timeInMills - 2592000000L)}));
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri url, ContentValues initialValues) {
        throw new UnsupportedOperationException();
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Synchronized so concurrent first calls open one database; the context matters only on that
     * first call, when the helper may run onCreate or onUpgrade.
     */
    synchronized SQLiteDatabase getDatabase(Context context) {
        if (this.database != null) {
            return this.database;
        }
        this.database = new RecentSentProvider$RecentSentDatabaseHelper(context).getWritableDatabase();
        return this.database;
    }

    /**
     * The next getDatabase call after this opens a new database.
     */
    public void shutdown() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
    }
}
