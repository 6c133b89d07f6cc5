// Stand-in for the maker's task app contract (not served), com.teltario.contract.TaskContract$TaskInfo:
// the table of tasks (sync_id, mailbox_id, dirty, deleted, account_name, title, description,
// importance, completed, date_completed, sensitivity, due_date, start_date, has_reminder,
// info_reminder_time_millis, rrule, is_recurrence, timezone, later_intent), and its rows as entities.
package com.teltario.contract;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorEntityIterator;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

public final class TaskContract$TaskInfo {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(TaskContract.AUTHORITY_URI, "taskinfo");

    private TaskContract$TaskInfo() {
    }

    /** One entity for each row of the cursor, holding all its columns; closing it closes the cursor. */
    public static EntityIterator newEntityIterator(Cursor cursor, ContentResolver resolver) {
        return new CursorEntityIterator(cursor) {
            @Override
            public Entity getEntityAndIncrementCursor(Cursor c) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                c.moveToNext();
                return new Entity(values);
            }
        };
    }
}
