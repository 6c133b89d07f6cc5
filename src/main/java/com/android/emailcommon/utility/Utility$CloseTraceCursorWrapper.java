package com.android.emailcommon.utility;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

/**
 * A cursor that remembers where it was made, and logs that place if it is collected unclosed.
 */
public class Utility$CloseTraceCursorWrapper extends CursorWrapper {
    private final Throwable mTrace = new Throwable("cursor made here");

    private Utility$CloseTraceCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public static Cursor wrap(Cursor cursor) {
        return cursor == null ? null : new Utility$CloseTraceCursorWrapper(cursor);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!isClosed()) {
                Log.w("Email", "cursor not closed", mTrace);
            }
        } finally {
            super.finalize();
        }
    }
}
