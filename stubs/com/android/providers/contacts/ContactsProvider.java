// Stand-in for the device's contacts provider (package com.android.providers.contacts, authority
// com.android.contacts, the ContactsContract tables), which the host does not have. It keeps, on
// SQLite, only what the app reads and writes: raw contacts (one contact each), their data rows
// (names, e-mail addresses, photos, group memberships), groups, and the directories. Directories
// are the providers that other packages declare with the android.content.ContactDirectory
// meta-data; a filter query for such a directory is handed on to that provider, as the platform
// does, with the directory's account_name and account_type.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.DisplayNameSources;
import android.text.TextUtils;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final String PACKAGE = "com.android.providers.contacts";
    private static final String DIRECTORY_META_DATA = "android.content.ContactDirectory";

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int EMAILS = 3;
    private static final int EMAILS_FILTER = 4;
    private static final int EMAILS_LOOKUP = 5;
    private static final int GROUPS = 6;
    private static final int DIRECTORIES = 7;
    private static final int CONTACT_PHOTO = 8;
    private static final int USAGE_FEEDBACK = 9;
    private static final int DATA_ID = 10;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(AUTHORITY, "data", DATA);
        sMatcher.addURI(AUTHORITY, "data/emails", EMAILS);
        sMatcher.addURI(AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
        sMatcher.addURI(AUTHORITY, "data/emails/lookup/*", EMAILS_LOOKUP);
        sMatcher.addURI(AUTHORITY, "groups", GROUPS);
        sMatcher.addURI(AUTHORITY, "directories", DIRECTORIES);
        sMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        sMatcher.addURI(AUTHORITY, "data/usagefeedback/*", USAGE_FEEDBACK);
        // Only these paths match here, so others that the platform provider serves, such as
        // contacts, contacts/filter or data/phones, are refused by query, insert and update.
        sMatcher.addURI(AUTHORITY, "data/#", DATA_ID);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(android.content.Context context) {
            super(context, "contacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
                    + "display_name_source INTEGER NOT NULL DEFAULT 0, photo_id INTEGER, lookup TEXT)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                    + "account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, times_used INTEGER NOT NULL DEFAULT 0");
            for (int i = 1; i <= 15; i++) {
                // untyped, as a value is stored as given: a text, a number (a group's id), a blob
                data.append(", data").append(i);
            }
            db.execSQL(data.append(')').toString());
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                    + "account_type TEXT, title TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE directories (_id INTEGER PRIMARY KEY, packageName TEXT, authority TEXT, "
                    + "typeResourceId INTEGER, displayName TEXT, accountName TEXT, accountType TEXT, "
                    + "exportSupport INTEGER, shortcutSupport INTEGER, photoSupport INTEGER)");
            // The data rows as ContactsContract.Data shows them: with their contact's columns.
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, "
                    + "raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, "
                    + "contacts.display_name AS display_name, contacts.display_name AS display_name_alt, "
                    + "contacts.display_name_source AS display_name_source, contacts.lookup AS lookup, "
                    + "contacts.photo_id AS photo_id, CASE WHEN contacts.photo_id IS NULL THEN NULL ELSE '"
                    + ContactsContract.Contacts.CONTENT_URI + "/' || contacts._id || '/photo' END AS photo_thumb_uri "
                    + "FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id "
                    + "JOIN contacts ON raw_contacts.contact_id = contacts._id WHERE raw_contacts.deleted = 0");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mHelper;
    private boolean mDirectoriesScanned;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always gives null, whereas the platform provider names a MIME type for each
        // URI, such as vnd.android.cursor.dir/contact for contacts.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                // A picked address, as the contacts app's picker returns it
                return db.query("view_data", projection, DatabaseUtils.concatenateWhere(selection, "_id = ?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}),
                        null, null, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
            case DIRECTORIES:
                scanDirectories();
                return db.query("directories", projection, selection, selectionArgs, null, null, sortOrder);
            case EMAILS:
                return queryEmails(projection, selection, selectionArgs, sortOrder, null);
            case EMAILS_LOOKUP:
                return queryEmails(projection, "data1 = ? COLLATE NOCASE",
                        new String[] {uri.getLastPathSegment()}, null, null);
            case CONTACT_PHOTO:
                return db.query("view_data", projection, "contact_id = ? AND _id = photo_id",
                        new String[] {uri.getPathSegments().get(1)}, null, null, null);
            case EMAILS_FILTER:
                return filterEmails(uri, projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The e-mail data rows, within the caller's selection. */
    private Cursor queryEmails(String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String limit) {
        String where = "mimetype = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        String[] args = selectionArgs == null ? new String[] {Email.CONTENT_ITEM_TYPE}
                : DatabaseUtils.appendSelectionArgs(new String[] {Email.CONTENT_ITEM_TYPE}, selectionArgs);
        return mHelper.getReadableDatabase().query("view_data", projection, where, args, null, null,
                sortOrder, limit);
    }

    /**
     * The addresses whose address or name (a word of it) starts with the typed text, most used
     * first. The default directory (and the hidden local one) answers from the contacts here;
     * another directory's provider answers for it.
     */
    private Cursor filterEmails(Uri uri, String[] projection) {
        String text = uri.getLastPathSegment();
        String limit = uri.getQueryParameter("limit");
        String directory = uri.getQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY);
        long directoryId = directory == null ? Directory.DEFAULT : Long.parseLong(directory);
        if (directoryId != Directory.DEFAULT && directoryId != Directory.LOCAL_INVISIBLE) {
            return filterInDirectory(directoryId, uri, projection);
        }
        String prefix = text + "%";
        return queryEmails(projection, "data1 LIKE ? OR display_name LIKE ? OR display_name LIKE ?",
                new String[] {prefix, prefix, "% " + prefix}, "times_used DESC, display_name",
                TextUtils.isDigitsOnly(limit == null ? "" : limit) ? limit : null);
    }

    private Cursor filterInDirectory(long directoryId, Uri uri, String[] projection) {
        scanDirectories();
        Cursor c = mHelper.getReadableDatabase().query("directories",
                new String[] {"authority", "accountName", "accountType"}, "_id = ?",
                new String[] {String.valueOf(directoryId)}, null, null, null);
        Uri.Builder target;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            target = new Uri.Builder().scheme("content").authority(c.getString(0))
                    .path(uri.getPath())
                    .appendQueryParameter("account_name", c.getString(1))
                    .appendQueryParameter("account_type", c.getString(2));
        } finally {
            c.close();
        }
        for (String name : uri.getQueryParameterNames()) {
            if (!ContactsContract.DIRECTORY_PARAM_KEY.equals(name)) {
                target.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        return queryDirectoryProvider(target.build(), projection);
    }

    /**
     * Asks a directory's own provider. On a device this call goes from this provider's process to
     * the directory's, which sees this provider's uid as the caller.
     */
    protected Cursor queryDirectoryProvider(Uri uri, String[] projection) {
        return getContext().getContentResolver().query(uri, projection, null, null, null);
    }

    /**
     * Fills the directories table once: the default and the hidden local directory, then one row
     * for each directory that a ContactDirectory provider of an installed package describes.
     */
    private synchronized void scanDirectories() {
        // The table is filled once per process here, so a directory package that is installed or
        // removed later is not seen; the platform provider rescans when packages change.
        if (mDirectoriesScanned) {
            return;
        }
        mDirectoriesScanned = true;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.delete("directories", null, null);
        ContentValues local = new ContentValues();
        local.put("packageName", PACKAGE);
        local.put("authority", AUTHORITY);
        local.put("_id", Directory.DEFAULT);
        db.insert("directories", null, local);
        local.put("_id", Directory.LOCAL_INVISIBLE);
        db.insert("directories", null, local);
        String[] columns = {"accountName", "accountType", "displayName", "typeResourceId",
                "exportSupport", "shortcutSupport", "photoSupport"};
        List<PackageInfo> packages = getContext().getPackageManager()
                .getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (PackageInfo info : packages) {
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                if (provider.metaData == null || !provider.metaData.getBoolean(DIRECTORY_META_DATA)) {
                    continue;
                }
                Uri uri = new Uri.Builder().scheme("content").authority(provider.authority)
                        .path("directories").build();
                Cursor c = getContext().getContentResolver().query(uri, columns, null, null, null);
                if (c == null) {
                    continue;
                }
                try {
                    while (c.moveToNext()) {
                        ContentValues values = new ContentValues();
                        values.put("packageName", info.packageName);
                        values.put("authority", provider.authority);
                        for (int i = 0; i < columns.length; i++) {
                            // A column that is no number (a resource id given as a name) counts as none.
                            if (i < 3) {
                                values.put(columns[i], c.getString(i));
                            } else {
                                values.put(columns[i], c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getInt(i) : 0);
                            }
                        }
                        db.insert("directories", null, values);
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
                db.beginTransaction();
                try {
                    // Each raw contact gets a contact of its own here, whereas the platform
                    // provider may join it to an existing contact whose name or addresses match.
                    id = db.insert("raw_contacts", "account_name", values);
                    ContentValues contact = new ContentValues();
                    contact.put("lookup", String.valueOf(id));
                    long contactId = db.insert("contacts", null, contact);
                    contact.clear();
                    contact.put("contact_id", contactId);
                    db.update("raw_contacts", contact, "_id = ?", new String[] {String.valueOf(id)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case DATA:
                id = db.insert("data", null, values);
                updateContact(db, values);
                break;
            case GROUPS:
                id = db.insert("groups", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** A name, or a first address or photo, of a raw contact becomes its contact's. */
    private void updateContact(SQLiteDatabase db, ContentValues data) {
        String[] contactArgs = {String.valueOf(data.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))};
        String contactWhere = "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)";
        String mimetype = data.getAsString(ContactsContract.Data.MIMETYPE);
        ContentValues contact = new ContentValues();
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            contact.put("display_name", data.getAsString(StructuredName.DISPLAY_NAME));
            contact.put("display_name_source", DisplayNameSources.STRUCTURED_NAME);
            db.update("contacts", contact, contactWhere, contactArgs);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
            contact.put("display_name", data.getAsString(Email.ADDRESS));
            contact.put("display_name_source", DisplayNameSources.EMAIL);
            db.update("contacts", contact, contactWhere + " AND display_name IS NULL", contactArgs);
        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
            db.execSQL("UPDATE contacts SET photo_id = (SELECT MAX(_id) FROM data WHERE raw_contact_id = ? "
                    + "AND mimetype = ?) WHERE " + contactWhere, new Object[] {contactArgs[0], mimetype, contactArgs[0]});
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only usage feedback can be updated here, whereas the platform provider also updates raw
        // contacts, data rows and groups.
        if (sMatcher.match(uri) != USAGE_FEEDBACK) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // data/usagefeedback/<data id>,<data id>...: those addresses were just used.
        String[] ids = uri.getLastPathSegment().split(",");
        StringBuilder where = new StringBuilder("_id IN (");
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        SQLiteStatement statement = mHelper.getWritableDatabase().compileStatement(
                "UPDATE data SET times_used = times_used + 1 WHERE " + where.append(')'));
        statement.bindAllArgsAsStrings(ids);
        return statement.executeUpdateDelete();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws here, whereas the platform provider deletes raw contacts, data rows
        // and groups.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Tells the observers of the contacts that they changed. A device tells every observer under
     * the authority; the group list (where the VIP group's members show) is told by name.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_GROUP_URI, null);
    }
}
