/*
 * Stand-in for com.android.mail.utils.LogUtils, the mail library's log helper, which is not
 * served. It writes to android.util.Log under a tag that formatTag makes.
 */
package com.android.mail.utils;

import android.util.Log;

public class LogUtils {
    public static final String TAG = "Email";

    /** Prefixes the caller's tag with the app's, so that one filter finds every line. */
    protected static String formatTag(String tag) {
        return tag == null ? TAG : TAG + "/" + tag;
    }

    public static int logDebug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int logDebug(String tag, Throwable tr, String msg) {
        return Log.d(tag, msg, tr);
    }

    public static int logInfo(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int logWarning(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int logWarning(String tag, Throwable tr, String msg) {
        return Log.w(tag, msg, tr);
    }

    public static int logError(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int logError(String tag, Throwable tr, String msg) {
        return Log.e(tag, msg, tr);
    }
}
