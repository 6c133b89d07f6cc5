/*
 * Stand-in for com.android.calendarcommon2.DateException (the calendar library, not served): a
 * recurrence could not be expanded.
 */
package com.android.calendarcommon2;

public class DateException extends Exception {
    public DateException(String message) {
        super(message);
    }
}
