package com.android.email.utils;

import com.android.email.Email;
import com.android.emailcommon.utility.FileLogger;
import com.android.mail.utils.LogUtils;

/**
 * Log wrapper class.<br>
 * <br>
 * Every message is also written to the file log; debug and info messages reach the
 * Android log only when {@link Email#DEBUG} is set.
 */
public class EmailLog extends LogUtils {
    /**
     * Debug level.<br>
     * Returns -1 when debugging is off.
     */

    public static int d(String tag, String msg) {
        // The file log gets every message. Email.DEBUG only gates the Android log.
        FileLogger.logDebug(formatTag(tag), msg, "Email_Log");
        if (Email.DEBUG) {
            return LogUtils.logDebug(formatTag(tag), msg);
        } else {
            // -1 tells the caller that nothing went to the Android log.
            return -1;
        }
    }

    public static int d(String tag, String msg, Throwable tr) {
        FileLogger.logDebug(tr, formatTag(tag), msg, "Email_Log");
        if (Email.DEBUG) {
            return LogUtils.logDebug(formatTag(tag), tr, msg);
        } else {
            return -1;
        }
    }

    /**
     * Error level.<br>
     * Always written to the Android log.
     */

    public static int e(String tag, String msg) {
        // Errors and warnings skip the DEBUG check and always reach the Android log.
        FileLogger.logError(formatTag(tag), msg, "Email_Log");
        return LogUtils.logError(formatTag(tag), msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        FileLogger.logError(tr, formatTag(tag), msg, "Email_Log");
        return LogUtils.logError(formatTag(tag), tr, msg);
    }

    /**
     * Info level.<br>
     * Returns -1 when debugging is off.
     */

    public static int i(String tag, String msg) {
        // Same rule as debug: the file log always receives the message, and the Android log only
        // when DEBUG is set.
        FileLogger.logInfo(formatTag(tag), msg, "Email_Log");
        if (Email.DEBUG) {
            return LogUtils.logInfo(formatTag(tag), msg);
        } else {
            return -1;
        }
    }

    public static String getProcessTag() {
        return "P" + Long.toString(android.os.Process.myPid());
    }

    public static String getThreadTag() {
        return "T" + Long.toString(android.os.Process.myTid());
    }

    public static String getLogTag() {
        // E.g. pid 1234 and tid 1240 give "[P1234|T1240]".
        return "[" + getProcessTag() + "|" + getThreadTag() + "]";
    }

    /**
     * Warning level.<br>
     * Always written to the Android log.
     */

    public static int w(String tag, String msg) {
        FileLogger.logWarning(formatTag(tag), msg, "Email_Log");
        return LogUtils.logWarning(formatTag(tag), msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        FileLogger.logWarning(tr, formatTag(tag), msg, "Email_Log");
        return LogUtils.logWarning(formatTag(tag), tr, msg);
    }
}
