/*
 * Stand-in for com.android.calendarcommon2.RecurrenceProcessor (the calendar library, not served).
 * Occurrences come from lib-recur's iterator over each rule.
 */
package com.android.calendarcommon2;

import android.text.format.Time;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.TimeZone;
import java.util.TreeSet;

public class RecurrenceProcessor {

    /**
     * Returns the sorted start times, in millis, of the occurrences of {@code recur} that begin
     * in [rangeStartMillis, rangeEndMillis), where the event itself starts at {@code dtstart}.
     */
    public long[] expand(Time dtstart, RecurrenceSet recur, long rangeStartMillis,
            long rangeEndMillis) throws DateException {
        DateTime start;
        try {
            start = dtstart.allDay
                    ? new DateTime(dtstart.year, dtstart.month, dtstart.monthDay)
                    : new DateTime(TimeZone.getTimeZone(dtstart.timezone), dtstart.toMillis(false));
        } catch (RuntimeException e) {
            throw new DateException("bad start " + dtstart);
        }
        TreeSet<Long> dates = new TreeSet<>();
        add(dates, start, recur.rrules, rangeStartMillis, rangeEndMillis);
        if (recur.rdates != null) {
            for (long date : recur.rdates) {
                if (date >= rangeStartMillis && date < rangeEndMillis) {
                    dates.add(date);
                }
            }
        }
        TreeSet<Long> excluded = new TreeSet<>();
        add(excluded, start, recur.exrules, rangeStartMillis, rangeEndMillis);
        if (recur.exdates != null) {
            for (long date : recur.exdates) {
                excluded.add(date);
            }
        }
        dates.removeAll(excluded);
        long[] result = new long[dates.size()];
        int i = 0;
        for (long date : dates) {
            result[i++] = date;
        }
        return result;
    }

    private static void add(TreeSet<Long> dates, DateTime start, EventRecurrence[] rules,
            long rangeStart, long rangeEnd) throws DateException {
        if (rules == null) {
            return;
        }
        for (EventRecurrence rule : rules) {
            try {
                RecurrenceRuleIterator it = rule.rule.iterator(start);
                while (it.hasNext()) {
                    long next = it.nextMillis();
                    if (next >= rangeEnd) {
                        break;
                    }
                    if (next >= rangeStart) {
                        dates.add(next);
                    }
                }
            } catch (RuntimeException e) {
                throw new DateException("cannot expand " + rule.rule + ": " + e.getMessage());
            }
        }
    }
}
