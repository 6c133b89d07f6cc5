// Stand-in for the maker's task app (not served): its content provider, authority
// com.teltario.task, with the tables of com.teltario.contract.TaskContract. Changes by the task app's
// users mark a task dirty (a delete only marks it deleted) for the Exchange sync adapter to send;
// the sync adapter, calling with caller_is_syncadapter=true, writes and deletes as it says. A task
// kept for later (DoItLaterHelper) carries the Intent that reopens its item in later_intent.
package com.teltario.task;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.contract.TaskContract;

import java.util.ArrayList;

public class TaskProvider extends ContentProvider {
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    private static final String DATABASE_NAME = "tasks.db";
    private static final int DATABASE_VERSION = 2;
    private static final String[] TABLES = {"accounts", "mailbox", "taskinfo", "syncstate"};
    private static final int TASKINFO = 2;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            sMatcher.addURI(TaskContract.AUTHORITY, TABLES[i], i * 2);
            sMatcher.addURI(TaskContract.AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                    + "account_type TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, "
                    + "sync_task INTEGER DEFAULT 0, account_color INTEGER)");
            db.execSQL("CREATE TABLE mailbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, mailbox_displayname TEXT, "
                    + "mailbox_parent_key INTEGER DEFAULT -1, mailbox_deletable INTEGER DEFAULT 1, sync_id TEXT, "
                    + "account_id INTEGER, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, sync_key TEXT, "
                    + "sync_time INTEGER)");
            db.execSQL("CREATE TABLE taskinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_id TEXT, "
                    + "mailbox_id INTEGER, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, account_name TEXT, "
                    + "title TEXT, description TEXT, importance INTEGER DEFAULT 1, completed INTEGER DEFAULT 0, "
                    + "date_completed INTEGER, sensitivity INTEGER DEFAULT 0, due_date INTEGER, start_date INTEGER, "
                    + "has_reminder INTEGER DEFAULT 0, info_reminder_time_millis INTEGER, rrule TEXT, "
                    + "is_recurrence INTEGER DEFAULT 0, timezone TEXT, later_intent TEXT)");
            db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT NOT NULL, "
                    + "account_type TEXT NOT NULL, data BLOB, UNIQUE (account_name, account_type))");
            // A task carries the account_name of its mailbox's account.
            for (String event : new String[] {"INSERT", "UPDATE OF mailbox_id"}) {
                db.execSQL("CREATE TRIGGER taskinfo_account_" + event.charAt(0) + " AFTER " + event
                        + " ON taskinfo BEGIN UPDATE taskinfo SET account_name=(SELECT accounts.account_name"
                        + " FROM accounts, mailbox WHERE mailbox._id=NEW.mailbox_id AND accounts._id=mailbox.account_id)"
                        + " WHERE _id=NEW._id; END");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(CALLER_IS_SYNCADAPTER));
    }

    /** The selection, narrowed to the row of a URI that ends in an id. */
    private static String withId(Uri uri, int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The selection arguments, led by the id of a URI that ends in one. */
    private static String[] argsWithId(Uri uri, int match, String[] selectionArgs) {
        if (match % 2 == 0) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, !isSyncAdapter(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor cursor = mHelper.getReadableDatabase().query(TABLES[match / 2], projection,
                withId(uri, match, selection), argsWithId(uri, match, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        return (match % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + TaskContract.AUTHORITY + "." + TABLES[match / 2];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match % 2 != 0) {
            throw new IllegalArgumentException("Insert into a row URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match == TASKINFO && !isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[match / 2], null, row);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match / 2 == TASKINFO / 2 && !isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        int count = mHelper.getWritableDatabase().update(TABLES[match / 2], row, withId(uri, match, selection), argsWithId(uri, match, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        if (match / 2 == TASKINFO / 2 && !isSyncAdapter(uri)) {
            // Kept until the sync adapter has told the server.
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = db.update(TABLES[match / 2], deleted, withId(uri, match, selection), argsWithId(uri, match, selectionArgs));
        } else {
            count = db.delete(TABLES[match / 2], withId(uri, match, selection), argsWithId(uri, match, selectionArgs));
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
