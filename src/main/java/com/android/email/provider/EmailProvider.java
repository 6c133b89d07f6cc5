package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.OAuth2Credential;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.provider.QuickResponse;
import com.android.emailcommon.utility.PasswordConversionDBVersion43;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's store of accounts, mailboxes, messages and their parts, over the two databases
 * DBHelper creates: EmailProvider.db for every table but Body, and EmailProviderBody.db for
 * Body. URIs are content://com.teltario.email.provider/TABLE[/ID], and
 * attachment/message/MESSAGE_ID for a message's attachments. Every change is announced to the
 * observers of the table's URI (and, for messages, of EmailContent$Message.NOTIFIER_URI).
 */
public class EmailProvider extends ContentProvider {
    static final String DATABASE_NAME = "EmailProvider.db";
    static final String BODY_DATABASE_NAME = "EmailProviderBody.db";

    // The body database is attached to the main one under this name, so that one connection
    // (and one transaction) serves both
    private static final String BODY_DATABASE_ATTACHED_NAME = "BodyDatabase";

    private static final int TABLE_SHIFT = 12;
    private static final int ACCOUNT = 0;
    private static final int MAILBOX = 1;
    private static final int MESSAGE = 2;
    private static final int ATTACHMENT = 3;
    private static final int HOSTAUTH = 4;
    private static final int POLICY = 5;
    private static final int QUICK_RESPONSE = 6;
    private static final int CREDENTIAL = 7;
    private static final int BODY = 8;
    // Indexed by table number
    private static final String[] TABLE_NAMES = {
        Account.TABLE_NAME, Mailbox.TABLE_NAME, EmailContent$Message.TABLE_NAME,
        EmailContent$Attachment.TABLE_NAME, HostAuth.TABLE_NAME, Policy.TABLE_NAME,
        QuickResponse.TABLE_NAME, OAuth2Credential.TABLE_NAME,
        BODY_DATABASE_ATTACHED_NAME + "." + EmailContent$Body.TABLE_NAME
    };
    private static final Uri[] TABLE_URIS = {
        Account.CONTENT_URI, Mailbox.CONTENT_URI, EmailContent$Message.CONTENT_URI,
        EmailContent$Attachment.CONTENT_URI, HostAuth.CONTENT_URI, Policy.CONTENT_URI,
        QuickResponse.CONTENT_URI, OAuth2Credential.CONTENT_URI, EmailContent$Body.CONTENT_URI
    };
    private static final String[] PATHS = {
        "account", "mailbox", "message", "attachment", "hostauth", "policy", "quickresponse",
        "credential", "body"
    };

    // Match codes: the table number shifted, plus one of these
    private static final int ALL = 0;
    private static final int ID = 1;
    private static final int ATTACHMENTS_MESSAGE_ID = (ATTACHMENT << TABLE_SHIFT) + 2;
    private static final int SYNCED_MESSAGE_ID = (MESSAGE << TABLE_SHIFT) + 3;
    private static final int UPDATED_MESSAGE = (MESSAGE << TABLE_SHIFT) + 4;
    private static final int UPDATED_MESSAGE_ID = (MESSAGE << TABLE_SHIFT) + 5;
    private static final int DELETED_MESSAGE = (MESSAGE << TABLE_SHIFT) + 6;
    private static final int DELETED_MESSAGE_ID = (MESSAGE << TABLE_SHIFT) + 7;
    // One row a group of messages; the id is the list's sort type
    private static final int THREAD_GROUP = (MESSAGE << TABLE_SHIFT) + 8;
    private static final int SENDER_GROUP = (MESSAGE << TABLE_SHIFT) + 9;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int table = 0; table < PATHS.length; table++) {
            sURIMatcher.addURI(EmailContent.AUTHORITY, PATHS[table], (table << TABLE_SHIFT) + ALL);
            sURIMatcher.addURI(EmailContent.AUTHORITY, PATHS[table] + "/#", (table << TABLE_SHIFT) + ID);
        }
        sURIMatcher.addURI(EmailContent.AUTHORITY, "attachment/message/#", ATTACHMENTS_MESSAGE_ID);
        sURIMatcher.addURI(EmailContent.AUTHORITY, "syncedMessage/#", SYNCED_MESSAGE_ID);
        sURIMatcher.addURI(EmailContent.AUTHORITY, "updatedMessage", UPDATED_MESSAGE);
        sURIMatcher.addURI(EmailContent.AUTHORITY, "updatedMessage/#", UPDATED_MESSAGE_ID);
        sURIMatcher.addURI(EmailContent.AUTHORITY, "deletedMessage", DELETED_MESSAGE);
        sURIMatcher.addURI(EmailContent.AUTHORITY, "deletedMessage/#", DELETED_MESSAGE_ID);
        sURIMatcher.addURI(EmailContent.AUTHORITY, "message/threadGroup/#", THREAD_GROUP);
        sURIMatcher.addURI(EmailContent.AUTHORITY, "message/senderGroup/#", SENDER_GROUP);
    }

    // Caches of the rows read most, by id
    private final ContentCache[] mCaches = new ContentCache[PATHS.length];

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mCaches[ACCOUNT] = new ContentCache("Account", 16);
        mCaches[MAILBOX] = new ContentCache("Mailbox", 64);
        mCaches[HOSTAUTH] = new ContentCache("HostAuth", 16);
        mCaches[POLICY] = new ContentCache("Policy", 16);
        return true;
    }

    /**
     * Opens (creating or upgrading) both databases.
     */
    synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }
        // Passwords are kept encrypted since version 43, and the upgrade to 43 encrypts the
        // old ones, so the key must exist before the database is opened
        PasswordConversionDBVersion43.initSecretKey(context);
        DBHelper.BodyDatabaseHelper bodyHelper =
                new DBHelper.BodyDatabaseHelper(context, BODY_DATABASE_NAME);
        bodyHelper.getWritableDatabase();
        bodyHelper.close();
        mDatabase = new DBHelper.DatabaseHelper(context, DATABASE_NAME).getWritableDatabase();
        File bodyFile = context.getDatabasePath(BODY_DATABASE_NAME);
        mDatabase.execSQL("attach database ? as " + BODY_DATABASE_ATTACHED_NAME,
                new Object[] {bodyFile.getAbsolutePath()});
        return mDatabase;
    }

    private static int findMatch(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    private static boolean isById(int match) {
        return (match & ((1 << TABLE_SHIFT) - 1)) == ID;
    }

    /** The selection narrowed to the row or rows the URI names (their id is the first argument). */
    private static String whereWith(int match, Uri uri, String selection) {
        String where;
        if (match == ATTACHMENTS_MESSAGE_ID) {
            where = "messageKey=?";
        } else if (isById(match) || match == SYNCED_MESSAGE_ID || match == UPDATED_MESSAGE_ID
                || match == DELETED_MESSAGE_ID) {
            where = "_id=?";
        } else {
            return selection;
        }
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    /** The selection arguments, led by the id the URI names when it names one. */
    private static String[] argsWith(int match, Uri uri, String[] selectionArgs) {
        if (match != ATTACHMENTS_MESSAGE_ID && !isById(match) && match != SYNCED_MESSAGE_ID
                && match != UPDATED_MESSAGE_ID && match != DELETED_MESSAGE_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = findMatch(uri);
        int table = match >> TABLE_SHIFT;
        if (keptTable(match) != null) {
            Cursor kept = getDatabase(getContext()).query(keptTable(match), projection,
                    whereWith(match, uri, selection), argsWith(match, uri, selectionArgs), null,
                    null, sortOrder);
            kept.setNotificationUri(getContext().getContentResolver(), uri);
            return kept;
        }
        if (match == THREAD_GROUP || match == SENDER_GROUP) {
            // The sub-select sorts the messages the other way round from the list and numbers
            // them; with MAX() in HAVING, a group row's plain columns come from its message of
            // the highest number, the one the list shows first.
            Cursor grouped = getDatabase(getContext()).query(
                    "(SELECT *, ROW_NUMBER() OVER () AS listRank FROM "
                            + DBHelper.buildMessageQuery(selection, 0, (int) ContentUris.parseId(uri)) + ")",
                    projection, null, selectionArgs,
                    match == THREAD_GROUP ? "threadTopic" : "displayName", "MAX(listRank) > 0", sortOrder);
            // Changes are announced on the message URI, so a grouped list watches that one.
            grouped.setNotificationUri(getContext().getContentResolver(), TABLE_URIS[MESSAGE]);
            return grouped;
        }
        boolean byId = isById(match);
        ContentCache cache = mCaches[table];
        long id = byId ? ContentUris.parseId(uri) : -1;
        Cursor c = null;
        if (cache != null && byId && selection == null) {
            c = cache.get(id, projection);
        }
        if (c == null) {
            c = getDatabase(getContext()).query(TABLE_NAMES[table], projection,
                    whereWith(match, uri, selection), argsWith(match, uri, selectionArgs), null, null,
                    sortOrder, uri.getQueryParameter(EmailContent.PARAMETER_LIMIT));
            if (cache != null && byId && selection == null) {
                cache.put(id, projection, c);
            }
        }
        if (table == HOSTAUTH) {
            c = decryptingPasswords(c);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = findMatch(uri);
        String item = isById(match) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return item + "email-" + PATHS[match >> TABLE_SHIFT];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = findMatch(uri);
        int table = match >> TABLE_SHIFT;
        if (match != (table << TABLE_SHIFT) + ALL) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = getDatabase(getContext()).insertOrThrow(TABLE_NAMES[table], null,
                table == HOSTAUTH ? encryptingPassword(values) : values);
        Uri result = ContentUris.withAppendedId(TABLE_URIS[table], id);
        changed(table);
        if (table == ATTACHMENT && values.getAsInteger("flags") != null) {
            // A download may be needed (a forward's attachment not here yet)
            EmailProvider$AttachmentUpdateHandler.getInstance(getContext())
                    .queueAttachment(id, values.getAsInteger("flags"));
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = findMatch(uri);
        int table = match >> TABLE_SHIFT;
        SQLiteDatabase db = getDatabase(getContext());
        if (match == SYNCED_MESSAGE_ID) {
            // The row as the server last saw it is kept once, before the first change.
            db.execSQL("insert or ignore into Message_Updates select * from Message where _id=?",
                    new Object[] {ContentUris.parseId(uri)});
        }
        int count = db.update(keptTable(match) != null ? keptTable(match) : TABLE_NAMES[table],
                table == HOSTAUTH ? encryptingPassword(values) : values,
                whereWith(match, uri, selection), argsWith(match, uri, selectionArgs));
        if (count > 0) {
            changed(table);
            if (table == ATTACHMENT && match == (ATTACHMENT << TABLE_SHIFT) + ID
                    && values.containsKey("flags")) {
                // A download may have been asked for
                EmailProvider$AttachmentUpdateHandler.getInstance(getContext())
                        .queueAttachment(ContentUris.parseId(uri), values.getAsInteger("flags"));
            }
        }
        return count;
    }

    /**
     * Deleting a message also deletes its body; the triggers DBHelper made delete the rows that
     * hang off a message, mailbox, account or HostAuth, and the bodies of all messages so gone
     * go with them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = findMatch(uri);
        int table = match >> TABLE_SHIFT;
        SQLiteDatabase db = getDatabase(getContext());
        if (keptTable(match) != null) {
            return db.delete(keptTable(match), whereWith(match, uri, selection),
                    argsWith(match, uri, selectionArgs));
        }
        if (match == SYNCED_MESSAGE_ID) {
            // The server knows the row as it was before any kept change, else as it is.
            Object[] id = new Object[] {ContentUris.parseId(uri)};
            db.execSQL("insert or replace into Message_Deletes select * from Message_Updates"
                    + " where _id=?", id);
            db.execSQL("insert or ignore into Message_Deletes select * from Message where _id=?",
                    id);
            db.execSQL("delete from Message_Updates where _id=?", id);
        }
        int count = db.delete(TABLE_NAMES[table], whereWith(match, uri, selection),
                argsWith(match, uri, selectionArgs));
        if (count > 0) {
            if (table == ACCOUNT || table == MAILBOX || table == MESSAGE) {
                db.execSQL("delete from " + BODY_DATABASE_ATTACHED_NAME + ".Body"
                        + " where messageKey not in (select _id from Message)");
                // The triggers may have deleted rows of any of these
                for (int t : new int[] {ACCOUNT, MAILBOX, MESSAGE, ATTACHMENT, HOSTAUTH, POLICY}) {
                    changed(t);
                }
                changed(BODY);
            } else {
                changed(table);
            }
        }
        return count;
    }

    /** The table of kept message rows the match names, or null. */
    private static String keptTable(int match) {
        if (match == UPDATED_MESSAGE || match == UPDATED_MESSAGE_ID) {
            return "Message_Updates";
        } else if (match == DELETED_MESSAGE || match == DELETED_MESSAGE_ID) {
            return "Message_Deletes";
        }
        return null;
    }

    /** Runs the operations in one transaction of the main database. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** The values with the HostAuth password encrypted, as the table keeps it. */
    private static ContentValues encryptingPassword(ContentValues values) {
        if (!values.containsKey("password")) {
            return values;
        }
        ContentValues encrypted = new ContentValues(values);
        encrypted.put("password", PasswordConversionDBVersion43.encrypt(values.getAsString("password")));
        return encrypted;
    }

    /** The HostAuth rows with their passwords decrypted. */
    private static Cursor decryptingPasswords(Cursor c) {
        final int passwordColumn = c.getColumnIndex("password");
        if (passwordColumn < 0) {
            return c;
        }
        return new CursorWrapper(c) {
            @Override
            public String getString(int columnIndex) {
                String value = super.getString(columnIndex);
                return columnIndex == passwordColumn ? PasswordConversionDBVersion43.decrypt(value) : value;
            }
        };
    }

    /** Drops the table's cached rows and tells its observers. */
    private void changed(int table) {
        if (mCaches[table] != null) {
            mCaches[table].invalidate();
        }
        if (table == MESSAGE) {
            // The triggers keep the mailboxes' counts
            mCaches[MAILBOX].invalidate();
        }
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(TABLE_URIS[table], null);
        if (table == MESSAGE) {
            resolver.notifyChange(EmailContent$Message.NOTIFIER_URI, null);
        }
    }
}
