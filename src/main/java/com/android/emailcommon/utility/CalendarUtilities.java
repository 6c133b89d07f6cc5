package com.android.emailcommon.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Message;

import java.util.ArrayList;

/**
 * Helpers over the calendar provider for meeting mail.
 */
public class CalendarUtilities {
    private static final String[] ORGANIZER_PROJECTION = new String[] {CalendarContract.Events.ORGANIZER};
    private static final String[] ACCESS_LEVEL_PROJECTION =
            { CalendarContract.Events.CALENDAR_ACCESS_LEVEL };
    private static final String[] VALUE_PROJECTION = { CalendarContract.ExtendedProperties.VALUE };

    public static final String[] ID_PROJECTION = { CalendarContract.Events._ID };

    /**
     * A date time of a meeting ("yyyyMMddTHHmmss[Z]" or "yyyy-MM-ddTHH:mm:ss[.sssZ]", GMT) in
     * millis; an all-day one is taken at midnight GMT of its day. 0 for none.
     */
    public static long parseDateTime(String date, boolean allDay) {
        if (date == null || date.length() < 15) {
            return 0;
        }
        long millis = date.charAt(4) == '-' ? Utility.parseEmailDateTimeToMillis(date)
                : Utility.parseDateTimeToMillis(date);
        return allDay ? millis - millis % DateUtils.DAY_IN_MILLIS : millis;
    }

    /** Whether the user may delete the event: its calendar lets them change its events. */
    public static boolean isEventDeletable(Context context, Long eventId) {
        Long level = Utility.queryLong(context,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                ACCESS_LEVEL_PROJECTION, null, null, null, 0);
        return level != null && level >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    /** The DTSTAMP that the sync kept as the event's extended property, or 0. */
    public static long getEventStamp(Context context, long eventId) {
        String stamp = Utility.queryString(context, CalendarContract.ExtendedProperties.CONTENT_URI,
                VALUE_PROJECTION, CalendarContract.ExtendedProperties.EVENT_ID + "=? AND "
                        + CalendarContract.ExtendedProperties.NAME + "=?",
                new String[] { Long.toString(eventId), "DTSTAMP" }, null, 0);
        return parseDateTime(stamp, false);
    }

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

    private static final String[] EVENT_PROJECTION = new String[] {
        CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ORGANIZER
    };
    private static final String[] ATTENDEE_PROJECTION = new String[] {
        CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_NAME
    };

    /**
     * The mail that tells the event's organizer the account declines it, or null when the event
     * is not there. The flags mark the message as a decline.
     */
    public static EmailContent$Message createDeclineMessage(Context context, long eventId, int flags,
            String syncData, Account account) {
        return createEventMessage(context, eventId, flags, syncData, account, false);
    }

    /**
     * The mail that tells the event's attendees (but the account itself) it is cancelled, or null
     * when the event is not there. The flags mark the message as a cancellation.
     */
    public static EmailContent$Message createCancelMessage(Context context, long eventId, int flags,
            String syncData, Account account) {
        return createEventMessage(context, eventId, flags, syncData, account, true);
    }

    private static EmailContent$Message createEventMessage(Context context, long eventId, int flags,
            String syncData, Account account, boolean toAttendees) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                EVENT_PROJECTION, null, null, null);
        if (c == null) {
            return null;
        }
        EmailContent$Message msg = new EmailContent$Message();
        String organizer;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            msg.mSubject = c.getString(0);
            msg.mText = c.getString(1);
            organizer = c.getString(2);
        } finally {
            c.close();
        }
        ArrayList<Address> to = new ArrayList<>();
        if (toAttendees) {
            Cursor a = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                    ATTENDEE_PROJECTION, CalendarContract.Attendees.EVENT_ID + "=?",
                    new String[] {Long.toString(eventId)}, null);
            if (a != null) {
                try {
                    while (a.moveToNext()) {
                        String email = a.getString(0);
                        if (email != null && (account == null || !email.equalsIgnoreCase(account.mEmailAddress))) {
                            to.add(new Address(email, a.getString(1)));
                        }
                    }
                } finally {
                    a.close();
                }
            }
        } else if (organizer != null) {
            to.add(new Address(organizer, null));
        }
        msg.mTo = Address.pack(to.toArray(new Address[to.size()]));
        msg.mFlags = flags;
        msg.mSyncData = syncData;
        return msg;
    }
}
