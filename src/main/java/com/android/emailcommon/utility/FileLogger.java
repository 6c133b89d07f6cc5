/*
 * Appends timestamped log lines, plus a throwable's stack trace when one is given, to one text
 * file per log name. Each public overload only picks a level letter and passes through to write,
 * which opens, appends to and closes the file on every call.
 */
package com.android.emailcommon.utility;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a file named after the log ("Email_Log" gives Email_Log.txt) in the app's
 * temporary directory, which the platform sets to the app's cache.
 */
public class FileLogger {
    /**
     * SimpleDateFormat keeps mutable state, so this shared instance is only used inside the
     * synchronized write.
     */
    private static final SimpleDateFormat sFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void logDebug(String tag, String msg, String logName) {
        write("D", tag, msg, null, logName);
    }

    public static void logDebug(Throwable tr, String tag, String msg, String logName) {
        write("D", tag, msg, tr, logName);
    }

    public static void logInfo(String tag, String msg, String logName) {
        write("I", tag, msg, null, logName);
    }

    public static void logWarning(String tag, String msg, String logName) {
        write("W", tag, msg, null, logName);
    }

    public static void logWarning(Throwable tr, String tag, String msg, String logName) {
        write("W", tag, msg, tr, logName);
    }

    public static void logError(String tag, String msg, String logName) {
        write("E", tag, msg, null, logName);
    }

    public static void logError(Throwable tr, String tag, String msg, String logName) {
        write("E", tag, msg, tr, logName);
    }

    private static synchronized void write(String level, String tag, String msg, Throwable tr,
            String logName) {
        File file = new File(System.getProperty("java.io.tmpdir"), logName + ".txt");
        // true opens the file for appending; the try closes it after each line, so nothing stays
        // buffered between calls.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(sFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(out);
            }
        } catch (IOException e) {
            // A failed write is only logged to logcat; the caller never sees it.
            Log.w("FileLogger", "cannot write " + file, e);
        }
    }
}
