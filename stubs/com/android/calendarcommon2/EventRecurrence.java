/*
 * Stand-in for com.android.calendarcommon2.EventRecurrence (the calendar library, not served). The
 * RRULE is parsed by lib-recur (org.dmfs:lib-recur); this class keeps the names the app reads.
 */
package com.android.calendarcommon2;

import android.text.format.Time;

import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

import java.util.List;

public class EventRecurrence {
    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    public static class InvalidFormatException extends RuntimeException {
        InvalidFormatException(String s) {
            super(s);
        }
    }

    public Time startDate;
    public int freq;
    public int interval;
    public int count;
    public String until;
    /** The BYDAY days as flags, SU = 0x10000 up to SA = 0x400000, and how many there are. */
    public int[] byday;
    public int bydayCount;
    /** The parsed rule, for expanding and formatting. */
    public RecurrenceRule rule;

    public void setStartDate(Time date) {
        startDate = date;
    }

    public void parse(String recur) {
        try {
            rule = new RecurrenceRule(recur.trim());
        } catch (InvalidRecurrenceRuleException | RuntimeException e) {
            throw new InvalidFormatException("bad RRULE: " + recur);
        }
        Freq f = rule.getFreq();
        freq = f == Freq.SECONDLY ? SECONDLY : f == Freq.MINUTELY ? MINUTELY
                : f == Freq.HOURLY ? HOURLY : f == Freq.DAILY ? DAILY
                : f == Freq.WEEKLY ? WEEKLY : f == Freq.MONTHLY ? MONTHLY : YEARLY;
        interval = rule.getInterval();
        count = rule.getCount() == null ? 0 : rule.getCount();
        until = rule.getUntil() == null ? null : rule.getUntil().toString();
        List<RecurrenceRule.WeekdayNum> days = rule.getByDayPart();
        bydayCount = days == null ? 0 : days.size();
        byday = new int[bydayCount];
        for (int i = 0; i < bydayCount; i++) {
            byday[i] = 0x10000 << days.get(i).weekday.ordinal();
        }
    }
}
