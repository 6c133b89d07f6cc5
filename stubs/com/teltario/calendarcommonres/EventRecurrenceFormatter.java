// Stand-in for the maker's shared calendar resources library, com.teltario.calendarcommonres.EventRecurrenceFormatter:
// says in words how an event repeats ("Every 2 weeks on Monday, Friday; until March 3, 2025").
package com.teltario.calendarcommonres;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.calendarcommon2.EventRecurrence;

public final class EventRecurrenceFormatter {
    private static final String[] UNITS = {null, "second", "minute", "hour", "day", "week", "month", "year"};
    private static final String[] ONCE = {null, "Every second", "Every minute", "Hourly", "Daily", "Weekly", "Monthly", "Yearly"};

    private EventRecurrenceFormatter() {
    }

    /** Null for a rule whose frequency is unknown. */
    public static String getRepeatString(Context context, EventRecurrence recurrence, boolean allDay) {
        int freq = recurrence.freq;
        if (freq < 1 || freq >= UNITS.length) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        int interval = Math.max(1, recurrence.interval);
        if (interval == 1) {
            text.append(ONCE[freq]);
        } else {
            text.append("Every ").append(interval).append(' ').append(UNITS[freq]).append('s');
        }
        if (freq == EventRecurrence.WEEKLY && recurrence.bydayCount > 0) {
            text.append(" on ");
            for (int i = 0; i < recurrence.bydayCount; i++) {
                if (i > 0) {
                    text.append(", ");
                }
                // The day flags run from SU (0x10000) to SA (0x400000).
                int day = Integer.numberOfTrailingZeros(recurrence.byday[i]) - 16;
                text.append(DateUtils.getDayOfWeekString(day + 1, DateUtils.LENGTH_LONG));
            }
        }
        if (recurrence.count > 0) {
            text.append("; ").append(recurrence.count).append(recurrence.count == 1 ? " time" : " times");
        } else if (recurrence.until != null) {
            Time until = new Time();
            until.parse(recurrence.until);
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            if (allDay || until.allDay) {
                // An all-day event's end date is a UTC date.
                flags |= DateUtils.FORMAT_UTC;
            }
            text.append("; until ").append(DateUtils.formatDateTime(context, until.toMillis(false), flags));
        }
        return text.toString();
    }
}
