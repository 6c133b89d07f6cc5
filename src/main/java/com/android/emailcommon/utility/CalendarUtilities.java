package com.android.emailcommon.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * Helpers over the calendar provider for meeting mail.
 */
public class CalendarUtilities {
    private static final String[] ORGANIZER_PROJECTION = new String[] {CalendarContract.Events.ORGANIZER};

    /** The organizer of the calendar event, or null when the event or its organizer is absent. */
    public static String getEventAttribute(Context context, long eventId) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                ORGANIZER_PROJECTION, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
