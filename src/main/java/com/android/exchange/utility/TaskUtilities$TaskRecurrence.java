package com.android.exchange.utility;

/**
 * A task's Recurrence element as the server sends it; TaskUtilities.toRecurrenceRule makes an
 * RRULE of it.
 */
public class TaskUtilities$TaskRecurrence {
    /** 0 daily, 1 weekly, 2 monthly on a day, 3 monthly on the nth weekday, 5 yearly on a day, 6 yearly on the nth weekday. */
    public int type = -1;
    public String occurrences;
    public String until;
    /** Bits: 1 Sunday, 2 Monday ... 64 Saturday. */
    public int dayOfWeek;
    public int interval;
    /** 1 to 4, or 5 for the last. */
    public int weekOfMonth;
    public int dayOfMonth;
    public int monthOfYear;
    public int firstDayOfWeek;
    public int calendarType;
    public int isLeapMonth;
}
