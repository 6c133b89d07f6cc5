/*
 * Stand-in for com.android.calendarcommon2.RecurrenceSet (the calendar library, not served): the
 * RRULE/EXRULE lines (newline separated) and RDATE/EXDATE lists (comma separated) of an event.
 */
package com.android.calendarcommon2;

import org.dmfs.rfc5545.DateTime;

public class RecurrenceSet {
    public EventRecurrence[] rrules;
    public EventRecurrence[] exrules;
    public long[] rdates;
    public long[] exdates;

    public RecurrenceSet(String rruleStr, String rdateStr, String exruleStr, String exdateStr)
            throws EventRecurrence.InvalidFormatException {
        rrules = parseRules(rruleStr);
        exrules = parseRules(exruleStr);
        rdates = parseDates(rdateStr);
        exdates = parseDates(exdateStr);
    }

    public boolean hasRecurrence() {
        return rrules != null || rdates != null;
    }

    private static EventRecurrence[] parseRules(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        String[] lines = str.trim().split("\n");
        EventRecurrence[] rules = new EventRecurrence[lines.length];
        for (int i = 0; i < lines.length; i++) {
            rules[i] = new EventRecurrence();
            rules[i].parse(lines[i]);
        }
        return rules;
    }

    private static long[] parseDates(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        String[] parts = str.trim().split(",");
        long[] dates = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // Each comma-separated part here must parse on its own as a date, whereas
                // calendarcommon2 also takes a time zone ID and a ';' in front of the dates.
                dates[i] = DateTime.parse(parts[i].trim()).getTimestamp();
            } catch (RuntimeException e) {
                throw new EventRecurrence.InvalidFormatException("bad date: " + parts[i]);
            }
        }
        return dates;
    }
}
