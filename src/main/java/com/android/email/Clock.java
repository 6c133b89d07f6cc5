package com.android.email;

/**
 * The source of the current time, one instance for the app.
 */
public class Clock {
    public static final Clock INSTANCE = new Clock();

    public long getTime() {
        return System.currentTimeMillis();
    }
}
