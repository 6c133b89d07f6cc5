package com.android.exchange;

/**
 * Exchange ActiveSync values shared by the sync code and the app: the sync window (filter type)
 * codes, as sent to the server.
 */
public class Eas {
    public static final String FILTER_2_WEEKS = "4";
    public static final String FILTER_1_MONTH = "5";
}
