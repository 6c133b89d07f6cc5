package com.android.exchange.utility;

import android.net.Uri;

/**
 * The Exchange sync's way into the task app's provider.
 */
public class TaskUtilities {
    /** The uri as the sync adapter calls it: the provider then writes and deletes as told. */
    public static Uri toTaskUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** The RRULE of the recurrence, or null for a type it doesn't know. */
    public static String toRecurrenceRule(TaskUtilities$TaskRecurrence recurrence) {
        StringBuilder rule = new StringBuilder("FREQ=");
        switch (recurrence.type) {
            case 0:
                rule.append("DAILY");
                break;
            case 1:
                rule.append("WEEKLY");
                break;
            case 2:
            case 3:
                rule.append("MONTHLY");
                break;
            case 5:
            case 6:
                rule.append("YEARLY");
                break;
            default:
                return null;
        }
        if (recurrence.interval > 1) {
            rule.append(";INTERVAL=").append(recurrence.interval);
        }
        if (recurrence.occurrences != null) {
            rule.append(";COUNT=").append(recurrence.occurrences.trim());
        } else if (recurrence.until != null) {
            // "2026-12-31T00:00:00.000Z" becomes "20261231T000000Z"
            rule.append(";UNTIL=").append(recurrence.until.replaceAll("[-:]|\\.\\d+", ""));
        }
        if (recurrence.type == 5 || recurrence.type == 6) {
            rule.append(";BYMONTH=").append(recurrence.monthOfYear);
        }
        if (recurrence.type == 2 || recurrence.type == 5) {
            rule.append(";BYMONTHDAY=").append(recurrence.dayOfMonth);
        } else if (recurrence.dayOfWeek != 0) {
            // The nth weekday of the month: 5 means the last
            String week = recurrence.type == 3 || recurrence.type == 6
                    ? (recurrence.weekOfMonth == 5 ? "-1" : String.valueOf(recurrence.weekOfMonth)) : "";
            rule.append(";BYDAY=");
            String separator = "";
            for (int day = 0; day < 7; day++) {
                if ((recurrence.dayOfWeek & (1 << day)) != 0) {
                    rule.append(separator).append(week).append(DAYS[day]);
                    separator = ",";
                }
            }
        }
        return rule.toString();
    }
}
