// Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar),
// which the host does not have: only the tables the app reads and writes (Calendars, Events,
// Instances, ExtendedProperties, Attendees). Events join their calendar's access level and
// visibility; Instances expands each event (its RRULE/RDATE/EXRULE/EXDATE through calendarcommon2)
// over the asked window. A user's delete of a synced event only marks it deleted and dirty for the
// sync adapter, which (calling with caller_is_syncadapter=true) writes and deletes as it says.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {
    private static final String[] TABLES = {"Calendars", "Events", "ExtendedProperties", "Attendees"};
    private static final String[] PATHS = {"calendars", "events", "extendedproperties", "attendees"};
    private static final int EVENTS = 2;
    private static final int EXTENDED_PROPERTIES = 4;
    private static final int INSTANCES = 100;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < PATHS.length; i++) {
            sMatcher.addURI(CalendarContract.AUTHORITY, PATHS[i], i * 2);
            sMatcher.addURI(CalendarContract.AUTHORITY, PATHS[i] + "/#", i * 2 + 1);
        }
        // Only these paths match here, so others that the platform provider serves, such as
        // reminders or instances/whenbyday, throw IllegalArgumentException.
        sMatcher.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    /** An RFC 2445 duration such as P1D, PT1H30M or P3600S. */
    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "calendar.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                    + "account_type TEXT, calendar_displayName TEXT, ownerAccount TEXT, "
                    + "calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, "
                    + "title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, "
                    + "duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT, rrule TEXT, rdate TEXT, "
                    + "exrule TEXT, exdate TEXT, organizer TEXT, _sync_id TEXT, sync_data2 TEXT, "
                    + "original_sync_id TEXT, originalInstanceTime INTEGER, "
                    + "hasExtendedProperties INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, "
                    + "deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event_id INTEGER, name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
                    + "attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0, "
                    + "attendeeRelationship INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, "
                    + "begin INTEGER, end INTEGER)");
            String calendar = "Calendars.account_name AS account_name, Calendars.account_type AS account_type, "
                    + "calendar_access_level, visible, calendar_displayName, ownerAccount";
            db.execSQL("CREATE VIEW view_events AS SELECT Events.*, " + calendar
                    + " FROM Events LEFT JOIN Calendars ON Events.calendar_id=Calendars._id");
            db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, event_id, begin, end, "
                    + "title, description, eventLocation, dtstart, dtend, allDay, rrule, organizer, _sync_id, "
                    + "sync_data2, original_sync_id, originalInstanceTime, hasExtendedProperties, deleted, "
                    + "calendar_id, account_name, account_type, calendar_access_level, visible "
                    + "FROM Instances JOIN view_events ON Instances.event_id=view_events._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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
        if (match < 0) {
            throw new IllegalArgumentException("Not a calendar URI: " + uri);
        }
        return match;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    /** The selection, narrowed to the row of a URI that ends in an id. */
    private static String withId(int match, String selection) {
        return match % 2 == 0 ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    /** The selection arguments, with the id of a URI that ends in one. */
    private static String[] argsWithId(Uri uri, int match, String[] selectionArgs) {
        return match % 2 == 0 ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] {String.valueOf(ContentUris.parseId(uri))});
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor cursor;
        if (match == INSTANCES) {
            List<String> path = uri.getPathSegments();
            long begin = Long.parseLong(path.get(2));
            long end = Long.parseLong(path.get(3));
            expandInstances(db, begin, end);
            cursor = db.query("view_instances", projection,
                    DatabaseUtils.concatenateWhere(selection, "begin<=? AND end>=?"),
                    DatabaseUtils.appendSelectionArgs(selectionArgs,
                            new String[] {Long.toString(end), Long.toString(begin)}),
                    null, null, sortOrder);
        } else {
            String table = match / 2 == EVENTS / 2 ? "view_events" : TABLES[match / 2];
            cursor = db.query(table, projection, withId(match, selection),
                    argsWithId(uri, match, selectionArgs), null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    /** Fills Instances with the occurrences of the events that are not deleted within the window. */
    private static void expandInstances(SQLiteDatabase db, long begin, long end) {
        db.delete("Instances", null, null);
        Cursor c = db.query("Events", new String[] {"_id", "dtstart", "dtend", "duration", "allDay",
                "eventTimezone", "rrule", "rdate", "exrule", "exdate"}, "deleted=0", null, null, null, null);
        try {
            // An exception event (original_sync_id, originalInstanceTime) here does not hide the
            // occurrence of its series that it replaces, so both get instance rows; the platform
            // provider drops the replaced occurrence.
            while (c.moveToNext()) {
                long start = c.getLong(1);
                long length = c.isNull(2) ? duration(c.getString(3)) : c.getLong(2) - start;
                RecurrenceSet set;
                try {
                    set = new RecurrenceSet(c.getString(6), c.getString(7), c.getString(8), c.getString(9));
                } catch (RuntimeException e) {
                    continue;
                }
                long[] starts;
                if (set.hasRecurrence()) {
                    Time time = new Time(c.isNull(5) ? Time.TIMEZONE_UTC : c.getString(5));
                    time.set(start);
                    time.allDay = c.getInt(4) != 0;
                    try {
                        // Occurrences that start up to one event's length before the window reach into it.
                        starts = new RecurrenceProcessor().expand(time, set, begin - length, end + 1);
                    } catch (Exception e) {
                        continue;
                    }
                } else {
                    starts = new long[] {start};
                }
                for (long s : starts) {
                    if (s <= end && s + length >= begin) {
                        ContentValues row = new ContentValues();
                        row.put("event_id", c.getLong(0));
                        row.put("begin", s);
                        row.put("end", s + length);
                        db.insert("Instances", null, row);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /** The length in millis of an RFC 2445 duration; 0 for none or one that does not parse. */
    private static long duration(String text) {
        Matcher m = text == null ? null : DURATION.matcher(text);
        if (m == null || !m.matches()) {
            return 0;
        }
        long[] unit = {7 * 86400, 86400, 3600, 60, 1};
        long seconds = 0;
        for (int i = 0; i < unit.length; i++) {
            if (m.group(i + 2) != null) {
                seconds += Long.parseLong(m.group(i + 2)) * unit[i];
            }
        }
        return ("-".equals(m.group(1)) ? -seconds : seconds) * 1000;
    }

    @Override
    public String getType(Uri uri) {
        // A URI of no table here (such as time/<millis>, which opens the calendar app) has none.
        if (sMatcher.match(uri) < 0) {
            // The platform provider gives time/<millis> the type time/epoch; this stub gives null.
            return null;
        }
        int match = match(uri);
        return match == INSTANCES ? "vnd.android.cursor.dir/event-instance"
                : (match % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + PATHS[match / 2];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match % 2 != 0 || match == INSTANCES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        if (match == EVENTS && !isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        // Events are stored as given here, whereas the platform provider rejects an event insert
        // that lacks dtstart or eventTimezone.
        long id = db.insertOrThrow(TABLES[match / 2], null, row);
        if (match == EXTENDED_PROPERTIES) {
            db.execSQL("UPDATE Events SET hasExtendedProperties=1 WHERE _id=?",
                    new Object[] {row.getAsLong("event_id")});
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match / 2 == EVENTS / 2 && !isSyncAdapter(uri)) {
            row.put("dirty", 1);
        }
        int count = mHelper.getWritableDatabase().update(TABLES[match / 2], row,
                withId(match, selection), argsWithId(uri, match, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == INSTANCES) {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = TextUtils.isEmpty(selection) && match % 2 == 0 ? "1" : withId(match, selection);
        String[] args = argsWithId(uri, match, selectionArgs);
        int count;
        if (match / 2 == EVENTS / 2 && !isSyncAdapter(uri)) {
            // A synced event stays, marked, until the sync adapter has told the server.
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = db.update("Events", deleted, "_sync_id IS NOT NULL AND (" + where + ")", args);
            count += deleteEvents(db, "_sync_id IS NULL AND (" + where + ")", args);
        } else if (match / 2 == EVENTS / 2) {
            count = deleteEvents(db, where, args);
        } else {
            // A Calendars delete here removes only the calendar rows and leaves their events,
            // whereas the platform provider deletes a calendar's events along with it.
            count = db.delete(TABLES[match / 2], where, args);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /** Deletes the events and what belongs to them. */
    private static int deleteEvents(SQLiteDatabase db, String where, String[] args) {
        String ids = "event_id IN (SELECT _id FROM Events WHERE " + where + ")";
        db.delete("ExtendedProperties", ids, args);
        db.delete("Attendees", ids, args);
        return db.delete("Events", where, args);
    }
}
