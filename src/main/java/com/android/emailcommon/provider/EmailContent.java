package com.android.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the rows the app keeps in EmailProvider: each subclass maps one table (named by its
 * CONTENT_URI) to fields, and saves, updates and deletes itself through the ContentResolver.
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.teltario.email.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String NOTIFIER_AUTHORITY = "com.teltario.email.notifier";
    public static final String PARAMETER_LIMIT = "limit";

    public static final String[] ID_PROJECTION = new String[] {"_id"};
    public static final int ID_PROJECTION_COLUMN = 0;
    public static final String[] COUNT_COLUMNS = new String[] {"count(*)"};

    public static final int NOT_SAVED = -1;

    // The content URI of the table this row lives in
    public Uri mBaseUri;
    public long mId = NOT_SAVED;

    public abstract ContentValues toContentValues();

    public abstract void restore(Cursor cursor);

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    /** Inserts this row and takes the id the provider gave it. */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        if (res == null) {
            throw new ProviderUnavailableException();
        }
        mId = ContentUris.parseId(res);
        return res;
    }

    public int update(Context context, ContentValues contentValues) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), contentValues, null, null);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
        return context.getContentResolver()
                .update(ContentUris.withAppendedId(baseUri, id), contentValues, null, null);
    }

    public int delete(Context context) {
        return delete(context, mBaseUri, mId);
    }

    public static int delete(Context context, Uri baseUri, long id) {
        return context.getContentResolver().delete(ContentUris.withAppendedId(baseUri, id), null, null);
    }

    public static int count(Context context, Uri uri) {
        return count(context, uri, null, null);
    }

    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(uri, COUNT_COLUMNS, selection, selectionArgs, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The ids of the rows of a URI that the selection picks, in the given order. */
    public static long[] getIds(Context context, Uri uri, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = context.getContentResolver().query(uri, ID_PROJECTION, selection, selectionArgs,
                sortOrder);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /** The URI with a limit on the number of rows a query returns. */
    public static Uri uriWithLimit(Uri uri, int limit) {
        return uri.buildUpon().appendQueryParameter(PARAMETER_LIMIT, Integer.toString(limit)).build();
    }

    /** Reads the row of the given id into a new instance of klass, or returns null. */
    public static <T extends EmailContent> T restoreContentWithId(Context context, Class<T> klass,
            Uri contentUri, String[] contentProjection, long id) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(contentUri, id),
                contentProjection, null, null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            return c.moveToFirst() ? getContent(c, klass) : null;
        } finally {
            c.close();
        }
    }

    /** A new instance of klass filled from the cursor's current row. */
    public static <T extends EmailContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            T content = klass.newInstance();
            content.mId = cursor.getLong(0);
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The long in the first column of the first row, or def when there is no row. */
    static long getFirstLong(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, long def) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : def;
        } finally {
            c.close();
        }
    }
}
