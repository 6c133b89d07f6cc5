package com.android.email.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps recently read single rows of one table (by id and projection) so that repeated
 * lookups of the same account, mailbox or server settings need no query. EmailProvider clears
 * a table's cache on every write to it; invalidateAllCaches clears them all.
 */
public final class ContentCache {
    private static final ArrayList<ContentCache> sContentCaches = new ArrayList<ContentCache>();

    private final String mName;
    private final LruCache<Long, CachedRow> mRows;

    private static final class CachedRow {
        final String[] mProjection;
        final Object[] mValues;

        CachedRow(String[] projection, Object[] values) {
            mProjection = projection;
            mValues = values;
        }
    }

    public ContentCache(String name, int maxSize) {
        mName = name;
        mRows = new LruCache<Long, CachedRow>(maxSize);
        synchronized (sContentCaches) {
            sContentCaches.add(this);
        }
    }

    /** A cursor over the cached row, or null when it is not cached with this projection. */
    public Cursor get(long id, String[] projection) {
        CachedRow row = mRows.get(id);
        if (row == null || !Arrays.equals(row.mProjection, projection)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row.mValues);
        return cursor;
    }

    /** Remembers the cursor's single row, leaving the cursor before its first row. */
    public void put(long id, String[] projection, Cursor cursor) {
        if (projection == null || cursor.getCount() != 1 || !cursor.moveToFirst()) {
            return;
        }
        Object[] values = new Object[cursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values[i] = cursor.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values[i] = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values[i] = cursor.getBlob(i);
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    values[i] = null;
                    break;
                default:
                    values[i] = cursor.getString(i);
                    break;
            }
        }
        cursor.moveToPosition(-1);
        mRows.put(id, new CachedRow(projection.clone(), values));
    }

    public void invalidate() {
        mRows.evictAll();
    }

    public static void invalidateAllCaches() {
        synchronized (sContentCaches) {
            for (ContentCache cache : sContentCaches) {
                cache.invalidate();
            }
        }
    }

    @Override
    public String toString() {
        return "ContentCache " + mName + " " + mRows.size() + " rows";
    }
}
