package com.android.emailcommon.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.util.TimeFormatException;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.EventRecurrence;
import com.android.calendarcommon2.RecurrenceProcessor;
import com.android.calendarcommon2.RecurrenceSet;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.teltario.pimcommon.AMAXReflector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Static helper methods used across the email app.
 */
public class Utility {

    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset US_ASCII = Charset.forName("US-ASCII");

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static final Long[] EMPTY_LONG_OBJECT_ARRAY = new Long[0];

    private static final Pattern GMT_OFFSET_PATTERN = Pattern.compile("GMT([-+]\\d{4})$");

    private static Handler sMainThreadHandler = null;

    /**
     * Total memory in bytes once read; 0 means not read yet.
     */
    private static long cachedTotalMemory = 0L;

    private static final String[] DISPLAY_NAME_PROJECTION = new String[] {"_display_name"};

    /**
     * Returns the wall-clock time in timeZone read as if it were UTC: 12:00Z with a zone at UTC+2
     * gives the millis of 14:00Z.
     */
    public static long rfc3339ToMillis(String date, String timeZone){
        Time time = new Time();
        time.parse3339(date);
        time.switchTimezone(timeZone);
        // Relabels the fields as UTC without converting them; normalize then recomputes from those
        // fields.
        time.timezone = Time.TIMEZONE_UTC;
        time.normalize(false);
        return time.toMillis(false);
    }

    /**
     * Returns a handler bound to the main looper, creating it on first use.
     */
    public static Handler getMainThreadHandler() {
        // Not synchronized; a race can create more than one handler, but all post to the main
        // looper.
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return sMainThreadHandler;
    }

    public static void postToast(final Context context, final String message) {
        // Can be called from any thread; the toast is made on the main thread.
        getMainThreadHandler().post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean equalsOrBothNull(String s1, String s2) {
        return (s1 != null && s1.equals(s2)) || (s1 == null && s2 == null);
    }

    /**
     * Returns the file only when it exists after the write; null when opening or writing threw.
     * The writer uses the platform default charset.
     */
    public static File writeStringToFile(String pathStr, String contentStr) {
        File file = null;
        FileWriter fw = null;
        File originalFile = null;
        boolean isFileExist = false;
        try {
            originalFile = new File(pathStr);
            fw = new FileWriter(originalFile);
            fw.write(contentStr);
            isFileExist = originalFile.exists();
        } catch (IOException e) {
            Log.e("Email", "writeStringContentToFile exception: " + e);
        } finally {
            if (isFileExist) {
                file = originalFile;
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.e("Email", "writeStringContentToFile close writer exception: " + e);
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Returns defaultValue when the file is missing or reading fails; an existing empty file gives
     * "". Lines are rejoined with "\n" and no newline follows the last, so "a\r\nb\n" reads back
     * as "a\nb".
     */
    public static String readFileToString(String path, String defaultValue) {
        BufferedReader dereader = null;
        File file;
        String line;
        String content = defaultValue;
        try {
            file = new File(path);
            if (file.exists()) {
                dereader = new BufferedReader(new FileReader(path));
                StringBuilder sb = new StringBuilder();
                line = dereader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = dereader.readLine();
                    if (line != null) {
                        sb.append("\n");
                    }
                }
                content = sb.toString();
            }
        } catch (IOException e) {
            Log.w("Email", "getContentFromFile error ", e);
        } finally {
            if (dereader != null) {
                try {
                    dereader.close();
                } catch (IOException e) {
                    Log.e("Email", "getContentFromFile close BufferReader exception: " + e);
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * version is parsed as a decimal number, so "14.1" takes the policy path and "2.5" returns 6.
     */
    public static int getPolicyInterval(String version, Policy policy) {
        // Versions below 12.0 always use tier 6
        if (version == null || Double.valueOf(version) < 12.0)
            return 6;

        // Otherwise use the policy's tier, capped at 7
        return Math.min(7, Utility.getPolicyTier(policy));
    }

    /**
     * Returns the start of the first expanded occurrence that has not begun or is still running,
     * else instanceStart; instanceStart is also returned when the rule cannot be parsed, has no
     * recurrence, or expansion throws. instanceEnd is added to each occurrence start, so here it
     * acts as a duration in millis.
     */
    public static long getUpcomingMeetingStartTime(String timeZoneId,
            long instanceStart, long instanceEnd, boolean allDayEvent, String rrule) {
        RecurrenceProcessor rProcessor = new RecurrenceProcessor();
        long upcomingMeetingStartTime = instanceStart;

        try {
            RecurrenceSet rRecurrence;
            try {
                rRecurrence = new RecurrenceSet(rrule, null, null, null);
            } catch (EventRecurrence.InvalidFormatException e) {
                if (Log.isLoggable("Email", Log.ERROR)) {
                    Log.w("Email", "Could not parse RRULE recurrence string: " + rrule, e);
                }
                return instanceStart;
            }

            if (rRecurrence == null || !rRecurrence.hasRecurrence()) {
                return instanceStart;
            }

            // Local midnight today; the window starts at the later of this and instanceStart, so
            // occurrences before today are not expanded.
            Time instanceStartTime = new Time();
            instanceStartTime.setToNow();
            instanceStartTime.second = 0;
            instanceStartTime.minute = 0;
            instanceStartTime.hour = 0;
            instanceStartTime.normalize(true);

            long period;

            if (instanceStart > instanceStartTime.toMillis(true)) {
                period = instanceStart;
            } else {
                period = instanceStartTime.toMillis(true);
            }

            instanceStartTime.set(period);

            // Extend the range end by one unit of the recurrence frequency
            switch (rRecurrence.rrules[0].freq) {
                // The added spans are 1 s, 1 min, 1 h, 1 day, 7 days, 31 days and 366 days in
                // millis. Only the first rule is read; any other freq leaves the end at period.
                case 1:
                    instanceStartTime.set(period + 1000);
                    break;

                case 2:
                    instanceStartTime.set(period + 60000);
                    break;

                case 3:
                    instanceStartTime.set(period + 3600000);
                    break;

                case 4:
                    instanceStartTime.set(period + 86400000);
                    break;

                case 5:
                    instanceStartTime.set(period + 604800000);
                    break;

                case 6:
                    instanceStartTime.set(period + 2678400000L);
                    break;

                case 7:
                    instanceStartTime.set(period + 31622400000L);
                    break;
                default:
                    break;
            }

            instanceStartTime.normalize(true);

            long activeEndTime = instanceStartTime.toMillis(true);

            // The zone is set before set(instanceStart) so the start is broken into fields in the
            // event's zone, or in UTC for all-day events.
            if (!allDayEvent) {
                instanceStartTime.timezone = timeZoneId;
            } else {
                instanceStartTime.timezone = Time.TIMEZONE_UTC;
            }
            instanceStartTime.set(instanceStart);
            instanceStartTime.allDay = allDayEvent;

            long[] dates = rProcessor.expand(instanceStartTime, rRecurrence, period,
                    activeEndTime);

            // Pick the first instance that has not started yet or is still in progress.
            if (dates != null && dates.length > 0) {
                // Now is compared with each date in array order; the first date still ahead, or
                // the first whose span contains now, is taken.
                instanceStartTime.setToNow();
                int len = dates.length;
                for (int j = 0; j < len; j++) {
                    if (instanceStartTime.toMillis(true) < dates[j]) {
                        upcomingMeetingStartTime = dates[j];
                        break;
                    }
                    if (instanceStartTime.toMillis(true) >= dates[j]
                            && instanceStartTime.toMillis(true) <= (dates[j] + instanceEnd)) {
                        upcomingMeetingStartTime = dates[j];
                        break;
                    }
                }
            }

            Log.i("Email", "upcomingMeetingStartTime - "
                    + upcomingMeetingStartTime);
        } catch (DateException e) {
            if (Log.isLoggable("Email", Log.ERROR)) {
                Log.w("Email", "RecurrenceProcessor error ", e);
            }
        } catch (TimeFormatException tfmt) {
            if (Log.isLoggable("Email", Log.ERROR)) {
                Log.w("Email", "RecurrenceProcessor error ", tfmt);
            }
        }
        return upcomingMeetingStartTime;
    }

    /**
     * Throws ProviderUnavailableException when either query returns no cursor.
     */
    public static Account findOtherAccount(Context context, long excludeAccountId,
            String userId, String newUsername) {

        ContentResolver resolver = context.getContentResolver();
        String username = newUsername;
        // Backslashes are doubled before underscores are escaped, so the escapes added for "_" are
        // not doubled again: "a_b" becomes "a\_b". Only the login pattern uses ESCAPE; userId goes
        // to LIKE as given.
        username = username.replace("\\", "\\\\");
        username = username.replace("_", "\\_");
        Cursor c = resolver.query(HostAuth.CONTENT_URI, HostAuth.ID_PROJECTION,
                "address like ? and login like ?  ESCAPE '\\' and protocol not like \"smtp\"",
                new String[] {userId, username},
                null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            while (c.moveToNext()) {
                long hostId = c.getLong(0);
                // Check accounts that use this HostAuth
                Cursor c2 = resolver.query(Account.CONTENT_URI, Account.ID_PROJECTION,
                        "hostAuthKeyRecv=? or hostAuthKeySend=?",
                        new String[] {Long.toString(hostId), Long.toString(hostId)}, null);
                if (c2 == null) {
                    throw new ProviderUnavailableException();
                }
                try {
                    while (c2.moveToNext()) {
                        long accountId = c2.getLong(0);
                        // Both cursors are closed by their finally blocks even when an account is
                        // returned from inside the loops.
                        if (accountId != excludeAccountId) {
                            Account account = Account.restoreAccountWithId(context, accountId);
                            if (account != null) {
                                return account;
                            }
                        }
                    }
                } finally {
                    c2.close();
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Creation goes through this interface so createUniqueFile's naming does not depend on how a
     * file is made; DEFAULT creates it on disk and returns false if it already exists.
     */
    interface NewFileCreator {
        public static final NewFileCreator DEFAULT =
            new NewFileCreator() {
                @Override public boolean create(File file) throws IOException {
                    return file.createNewFile();
                }
            };

        boolean create(File file) throws IOException;
    }

   /**
    * Create a uniquely named, empty file in the specified directory.
    *
    * Characters that are not legal on the local filesystem are replaced by "_". If the
    * plain name is taken, "-#" is inserted before the extension, where # is an integer
    * starting at 2.
    *
    * Names that are too long are truncated to 251 characters, keeping the extension
    * where possible.
    *
    * To create a directory, call {@link File#mkdirs()}.
    *
    * @param saveIn directory to save the file in.
    * @param name a name to base the filename on.
    * @return a newly created file, or null if no free name was found.
    * @throws IOException if a file cannot be created.
    */
    static File createUniqueFile(NewFileCreator creator, File saveIn, String name)
            throws IOException {
        // Only / : * ? " < > | are replaced, then outer whitespace is trimmed.
        String safeName = sIllegalFileNameFinder.matcher(name).replaceAll("_").trim();
        File newFile = new File(saveIn, safeName);
        try {
            // createNewFile returns false when the name is taken, which falls through to the
            // numbered names.
            if (creator.create(newFile)) {
                return newFile;
            }
        } catch (IOException e) {
            // Retry with a shorter name if the name is too long
            if (name.length() > 255) {
                safeName = truncateFileName(safeName, 251);
                newFile = new File(saveIn, safeName);
                if (creator.create(newFile)) {
                    return newFile;
                }
            }
        }

        // The base is capped before numbering so numbered names stay at 251 characters plus the
        // "-#" suffix.
        if (safeName.length() > 251) {
            safeName = truncateFileName(safeName, 251);
        }

        // Runs after truncation and before the pattern is built: each "%" is doubled so
        // String.format prints it literally. "50%.txt" becomes "50%%-%d.txt", formatted as
        // "50%-2.txt".
        safeName = sIllegalNamePatternFinder.matcher(safeName).replaceAll("%%").trim();
        String pattern;
        // The number goes before the last dot: "photo.jpg" is tried as "photo-2.jpg",
        // "photo-3.jpg" and so on; a name without a dot gets "photo-2".
        int dotPos = safeName.lastIndexOf('.');
        if (dotPos != -1) {
            pattern = safeName.substring(0, dotPos) + "-%d" + safeName.substring(dotPos);
        } else {
            pattern = safeName + "-%d";
        }
        int i = 2;
        while (i < Integer.MAX_VALUE) {
            newFile = new File(saveIn, String.format(pattern, i));
            if (creator.create(newFile)) {
                return newFile;
            }
            i++;
            Log.d("Email", "exceed MAX_VALUE");
        }
        // Reached only after every number from 2 up to Integer.MAX_VALUE - 1 was taken.
        newFile = null;
        return newFile;
    }

    private static final Pattern sIllegalFileNameFinder = Pattern.compile("[\\/:*?\"<>|]");

    private static final Pattern sIllegalNamePatternFinder = Pattern.compile("[%]");

    public static File createUniqueFile(File saveIn, String name) throws IOException {
        return createUniqueFile(NewFileCreator.DEFAULT, saveIn, name);
    }

    /**
     * Simple wrapper for {@link #queryValue} to query Integer values with default values.
     */
    public static Integer queryIntegerWithDefault(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder,
            int columnIndex, Integer defaultValue) {
        return (Integer) queryValue(context, uri, projection, selection, selectionArgs, sortOrder,
                columnIndex, defaultValue, INT_GETTER);
    }

    /**
     * Simple wrapper for {@link #queryValue} to query Long values.
     */
    public static Long queryLong(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder,
            int columnIndex) {
        return (Long) queryValue(context, uri, projection, selection, selectionArgs, sortOrder,
                columnIndex, null, LONG_GETTER);
    }

    /**
     * Simple wrapper for {@link #queryValue} to query Long values with default values.
     */
    public static Long queryLongWithDefault(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder,
            int columnIndex, Long defaultValue) {
        return (Long) queryValue(context, uri, projection, selection, selectionArgs, sortOrder,
                columnIndex, defaultValue, LONG_GETTER);
    }

    /**
     * Retrieve a value from the first row of the query using the given getter.
     * If the query returns no cursor or no rows, returns {@code defaultValue}.
     */
    public static Object queryValue(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int columnIndex,
            Object defaultValue, CursorGetter getter) {
        final ContentResolver resolver = context.getContentResolver();
        // Email provider URIs get a one-row limit, since only the first row is read.
        final Uri localUri = mapProviderUri(uri);

        // The cursor is closed in finally even when the value is returned; no cursor or no row
        // gives defaultValue.
        Cursor c = resolver.query(localUri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return getter.getValue(c, columnIndex);
                }
            } finally {
                c.close();
            }
        }
        return defaultValue;
    }

    /**
     * Interface for use with generic method: queryValue
     */
    static interface CursorGetter {
        Object getValue(Cursor c, int index);
    }

    /**
     * A thin wrapper for getString(int). Used for value retrieval inside queryValue.
     */
    private static final CursorGetter STRING_GETTER = new CursorGetter() {
        public Object getValue(Cursor c, int index) {
            return c.getString(index);
        }
    };

    /**
     * A thin wrapper for getInt(int). Used for value retrieval inside queryValue.
     */
    private static final CursorGetter INT_GETTER = new CursorGetter() {
        public Object getValue(Cursor c, int index) {
            return c.getInt(index);
        }
    };

    /**
     * A thin wrapper for getLong(int). Used for value retrieval inside queryValue.
     */
    private static final CursorGetter LONG_GETTER = new CursorGetter() {
        public Object getValue(Cursor c, int index) {
            return c.getLong(index);
        }
    };

    /**
     * A thin wrapper for getBlob(int). Used for value retrieval inside queryValue.
     */
    private static final CursorGetter BYTES_GETTER = new CursorGetter() {
        public Object getValue(Cursor c, int index) {
            return c.getBlob(index);
        }
    };

    /**
     * Simple wrapper for {@link #queryValue} to query String values with default values.
     */
    public static String queryStringWithDefault(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder,
            int columnIndex, String defaultValue) {
        return (String) queryValue(context, uri, projection, selection, selectionArgs, sortOrder,
                columnIndex, defaultValue, STRING_GETTER);
    }

    /**
     * Simple wrapper for {@link #queryValue} to query String values.
     */
    public static String queryString(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder,
            int columnIndex) {
        return queryStringWithDefault(context, uri, projection, selection, selectionArgs,
                sortOrder, columnIndex, null);
    }

    /**
     * The buffer is sized to the file length when opened. With isRetry true a failure triggers one
     * more attempt with isRetry false, so there are at most two; if both fail the result is "".
     * Bytes are decoded with the platform default charset.
     */
    public static String readFileContent(File f, boolean isRetry) {
        String contentStr = "";
        try {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            FileInputStream fin = new FileInputStream(f);
            try {
                byte[] buffer = new byte[(int) f.length()];
                int count = -1;
                while ((count = fin.read(buffer)) > 0) {
                    arrayOutputStream.write(buffer, 0, count);
                }
            } finally {
                fin.close();
            }
            arrayOutputStream.close();
            contentStr = new String(arrayOutputStream.toByteArray());
        } catch (Exception e) {
            if (isRetry) {
                Log.e("Email", "OpenLargeSizeMessage retry: " + e);
                contentStr = readFileContent(f, false);
            } else {
                Log.e("Email", "OpenLargeSizeMessage retry failed: " + e);
                e.printStackTrace();
                contentStr = "";
            }
        }
        return contentStr;
    }

    /**
     * Builds and returns an IN clause for SQL statements.
     * @param column the column to use in the IN clause.
     * @param set the set of IDs to use.
     * @return an SQL IN clause in the format "column in (id1, id2, ...)" or empty string.
     */
    public static String buildInClause(String column, Collection<? extends Number> set) {
        // Values are appended by toString() without quoting: ids 3 and 5 give "_id in (3,5)". Null
        // or empty input gives "".
        if (set == null || set.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(column);
        sb.append(" in (");
        String start = "";
        for (Number number : set) {
            sb.append(start);
            sb.append(number.toString());
            start = ",";
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Builds and returns an IN clause for SQL statements.
     * @param column the column to use in the IN clause.
     * @param list the IDs to use.
     * @return an SQL IN clause in the format "column in (id1, id2, ...)" or empty string.
     */
    public static String buildInClauseLongs(String column, long[] list) {
        if (list == null || list.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(column);
        sb.append(" in (");
        String start = "";
        for (long id : list) {
            sb.append(start);
            sb.append(id);
            start = ",";
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Builds and returns an IN clause for SQL statements from already formatted values.
     * @param column the column to use in the IN clause.
     * @param values the values to use.
     * @return an SQL IN clause in the format "column in (v1, v2, ...)" or empty string.
     */
    public static String buildInClauseStrings(String column, String[] values) {
        // Values are copied verbatim, so each must already be a valid SQL literal.
        if (values == null || values.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(column);
        sb.append(" in (");
        String start = "";
        for (String value : values) {
            sb.append(start);
            sb.append(value);
            start = ",";
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Decodes bytes with the given charset; returns null for null input.
     */
    private static String decodeString(Charset charset, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        CharBuffer cb = charset.decode(ByteBuffer.wrap(bytes));
        // The decoder's backing array can be longer than the decoded text, so only length() chars
        // are copied.
        return new String(cb.array(), 0, cb.length());
    }

    /**
     * Elements must be non-null; an empty array gives "". {"a", 1, "b"} with ',' gives "a,1,b".
     */
    public static String joinArray(Object[] array, char separator) {
        if (array == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            buffer.append(array[i].toString());
            if (i < (array.length - 1)) {
                buffer.append(separator);
            }
        }

        return buffer.toString();
    }

    /**
     * Convenience for posting messages when a ListView's selection may not yet be
     * set (such as when a restored ListView is just about to layout).
     * @param activity the hosting activity
     * @param listView the list to update
     * @param position the position to set
     */
    public static void postSetSelection(final Activity activity, final ListView listView,
            final int position) {
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread;
        // the selection is applied after work already queued there, such as a pending layout.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                if(listView != null) {
                    listView.setSelection(position);
                }
            }
        });
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task) {
        cancelTask(task, true);
    }

    public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterruptIfRunning) {
        // Null and finished tasks are left alone.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    public static void setStylusIcon(String valueString, View view) {
        int value = 0;

        // Reads the static int field named valueString from View by reflection; 0, which is also
        // the default when the field is missing, skips the call.
        value = (Integer) AMAXReflector.getStaticValue(valueString, /* name */
                        View.class, /* class */
                        Integer.valueOf(0)); /* default value */

        if (value != 0) {
            AMAXReflector.invokeMethod("setPreferredStylusIcon", /*method name*/
                    view, /*class instance*/
                    new Object[] {Integer.valueOf(value)}); /*parameters*/
        }
    }

    /**
     * Dump logcat to file
     * @param count unused
     * @param bufferType unused
     * @param fileName the file name to save as
     * @return true if the logcat process was started
     */
    public static boolean dumpLogcatToFile(int count, int bufferType, String fileName) {
        boolean result = false;
        try {
                String[] cmd = new String[] {"logcat", "-v", "time", "-d", "-f", fileName};
                Process process = Runtime.getRuntime().exec(cmd);
                try {
                    // "-d" makes logcat dump and exit, so waitFor returns once the file is
                    // written; result is true even if waitFor throws.
                    process.waitFor();
                } catch (Exception e) {
                    Log.e("Email", "DumpLogcatToFile process waitFor exception: " + e);
                    e.printStackTrace();
                }
                result = true;
        } catch (IOException e) {
            Log.e("Email", "DumpLogcatToFile IOexception: " + e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("Email", "DumpLogcatToFile exception: " + e);
            e.printStackTrace();
        }
        return result;
    }

    private static final String[] INSTANCE_PROJECTION = new String[] {
        CalendarContract.Instances.EVENT_ID,           // 0
        CalendarContract.Instances.HAS_EXTENDED_PROPERTIES, // 1
        CalendarContract.Instances.ORIGINAL_SYNC_ID,   // 2
        CalendarContract.Instances.BEGIN,              // 3
        CalendarContract.Instances.END                 // 4
    };

    /**
     * These indexes must follow the order of INSTANCE_PROJECTION.
     */
    private static final int INSTANCE_EVENT_ID_COLUMN = 0;
    private static final int INSTANCE_HAS_EXT_COLUMN = 1;
    private static final int INSTANCE_ORIGINAL_SYNC_ID_COLUMN = 2;
    private static final int INSTANCE_BEGIN_COLUMN = 3;
    private static final int INSTANCE_END_COLUMN = 4;

    private static final String[] EXTENDED_PROPERTY_PROJECTION = new String[] {
        CalendarContract.ExtendedProperties.EVENT_ID,  // 0
        CalendarContract.ExtendedProperties.VALUE      // 1
    };

    /**
     * These indexes must follow the order of EXTENDED_PROPERTY_PROJECTION.
     */
    private static final int EXTENDED_PROPERTY_EVENT_ID_COLUMN = 0;
    private static final int EXTENDED_PROPERTY_VALUE_COLUMN = 1;

    /**
     * Requires 0 <= meetingBegin <= meetingEnd; otherwise, or when no instance overlaps, the
     * answer is false.
     */
    public static boolean isMeetingConflict(Context context, long meetingBegin, long meetingEnd,
            String userAccount) {
        if (meetingBegin < 0 || meetingBegin > meetingEnd) {
            Log.d("Email", "isMeetingConflict: - invalid meeting start and end time");
            return false;
        }

        // The window is shrunk by 1 ms at each end so instances that only touch the meeting,
        // ending at its start or starting at its end, are not returned.
        final Cursor c = CalendarContract.Instances.query(context.getContentResolver(),
                INSTANCE_PROJECTION, meetingBegin + 1, meetingEnd - 1);
        if (c == null) {
            Log.d("Email", "isMeetingConflict: - null cursor!");
            return false;
        }
        String eventId;
        String[] args = null;
        ArrayList<String> result = null;
        StringBuilder builder = null;
        int overlap = 0;
        boolean noReply = true;
        try {
            if (c.getCount() == 0) {
                Log.i("Email", "isMeetingConflict: - numbers of rows in the cursor is 0");
                return false;
            }
            c.moveToPosition(-1);
            while(c.moveToNext()) {
                String organizer = CalendarUtilities.getEventAttribute(
                        context, c.getLong(INSTANCE_EVENT_ID_COLUMN));
                // An instance without an organizer conflicts at once unless it has an original
                // sync id; those count only when their begin and end equal the meeting's exactly.
                if (organizer == null) {
                    if (c.getString(INSTANCE_ORIGINAL_SYNC_ID_COLUMN) != null) {
                        if (meetingBegin == c.getLong(INSTANCE_BEGIN_COLUMN)
                                && meetingEnd == c.getLong(INSTANCE_END_COLUMN)) {
                            ++overlap;
                        }
                        continue;
                    }
                    return true;
                }
                // Instances organized by the user account never conflict themselves, but finding
                // one lowers the overlap threshold below.
                if (organizer.equalsIgnoreCase(userAccount)) {
                    noReply = false;
                    continue;
                }
                // Another organizer's instance without extended properties conflicts at once; the
                // rest are collected for the event type lookup.
                if (c.getInt(INSTANCE_HAS_EXT_COLUMN) == 0) {
                    return true;
                }
                // One "?" per collected id, so the IN list in the second query has as many
                // placeholders as args holds.
                if (result == null) {
                    result = new ArrayList<String>();
                    builder = new StringBuilder();
                    eventId = "?";
                } else {
                    eventId = ",?";
                }
                builder.append(eventId);
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        // Without an instance of the user's own, one exact match is tolerated: overlap 1 against
        // threshold 1 gives no conflict, overlap 2 gives one. With such an instance, any exact
        // match conflicts.
        if (overlap > (noReply ? 1 : 0)) {
            return true;
        }
        if (result == null) {
            return false;
        }
        args = new String[result.size()];
        result.toArray(args);
        Cursor d = context.getContentResolver().query(
                CalendarContract.ExtendedProperties.CONTENT_URI,
                EXTENDED_PROPERTY_PROJECTION,
                String.format("event_id IN (%s) AND name='eventtype_id'",
                        builder.toString()), args, null);
        // Without the type lookup, every collected instance is treated as a conflict.
        if (d == null) {
            Log.w("Email", "cursor is null! Show conflict always");
            return true;
        }
        ArrayList<String> ids = new ArrayList<String>();
        try {
            while (d.moveToNext()) {
                int eventType = d.getInt(EXTENDED_PROPERTY_VALUE_COLUMN);
                // Only event types 0 and 1 are not treated as a conflict by themselves
                if (eventType == 0 || 1 == eventType) {
                    ids.add(d.getString(EXTENDED_PROPERTY_EVENT_ID_COLUMN));
                    continue;
                } else {
                    return true;
                }
            }
        } finally {
            d.close();
        }
        // Every type row either lands in ids or returns early, so what remains are collected
        // instances whose event has no type row, and any of them makes this true.
        result.removeAll(ids);
        return result.size() > 0;
    }

    /**
     * true means unusable: no account, or a required HostAuth is missing.
     */
    public static boolean isAccountIncomplete(String caller, Account account,
            boolean incomingRequired, boolean outgoingRequired) {
        if (account == null) {
            Log.d("Email", caller + " - cannot restore account");
            return true;
        }
        if (incomingRequired && account.mHostAuthRecv == null) {
            Log.d("Email", caller + " - cannot restore mHostAuthRecv");
            return true;
        }
        if (outgoingRequired && account.mHostAuthSend == null) {
            Log.d("Email", caller + " - cannot restore mHostAuthSend");
            return true;
        }
        return false;
    }

    public static boolean isValidEncoding(byte[] encodingBytes, String encoding) {
        try {
            // Decodes and re-encodes; only byte counts are compared, so any round trip that keeps
            // the length passes. An unknown encoding gives false.
            String validation = new String(encodingBytes, encoding);
            return (encodingBytes.length == validation.getBytes(encoding).length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final boolean contains(Object[] array, Object value) {
        return indexOf(array, value) >= 0;
    }

    /**
     * Calls equals on each element, so elements must be non-null; a null value never matches.
     */
    public static final int indexOf(Object[] array, Object value) {
        for (int i = 0, count = array.length; i < count; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Simple wrapper for {@link #queryValue} to query binary values.
     * USE WITH CAUTION. It is unreasonable for using this method on large blob values.
     */
    public static byte[] queryBytes(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int columnIndex,
            byte[] defaultValue) {
        return (byte[]) queryValue(context, uri, projection, selection, selectionArgs, sortOrder,
                columnIndex, defaultValue, BYTES_GETTER);
    }

    /**
     * Encodes a string with the given charset; returns null for null input.
     */
    private static byte[] encodeString(Charset charset, String s) {
        if (s == null) {
            return null;
        }
        ByteBuffer bb = charset.encode(CharBuffer.wrap(s));
        // limit(), not capacity, marks the end of the encoded bytes.
        byte[] bytes = new byte[bb.limit()];
        bb.get(bytes);
        return bytes;
    }

    /**
     * Variant of {@link #queryString(Context, Uri, String[], String, String[], String, int)}
     * for the common case when we want to query columns from a single row using the id.
     */
    public static String[] queryColumns(Context context, Uri uri, long objectId,
            String... projection) {
        final Uri resultUri = ContentUris.withAppendedId(uri, objectId);
        return queryFirstRow(context, resultUri, projection, null, null);
    }

    /**
     * Return the values of the first row returned by the query.  If no rows are returned the method
     * returns null.
     *
     * @param context the context
     * @param uri the URI to query
     * @param projection the columns to include in the row returned by the query
     * @param selection the query selection
     * @param selectionArgs the query selection arguments
     */
    public static String[] queryFirstRow(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs) {
        final ContentResolver resolver = context.getContentResolver();

        // Every column is read as a string; null when there is no row.
        final String[] results = new String[projection.length];
        Cursor c = resolver.query(uri, projection, selection, selectionArgs, null/*sortOrder*/);
        try {
            if (!c.moveToFirst()) return null;
            for (int i = 0; i < projection.length; i++) {
                results[i] = c.getString(i);
            }
            return results;
        } finally {
            c.close();
        }
    }

    /**
     * Check the attachments to see if they are downloaded. A missing attachment that is
     * marked for download gets its stale contentUri cleared; a missing attachment that is
     * not marked for download is deleted.
     *
     * @return true if the message still has an attachment marked for download that is not loaded
     */
    public static boolean checkAttachments(Context context, long messageId) {
        boolean result = false;
        EmailContent$Message message = EmailContent$Message.restoreMessageWithId(context, messageId);
        if (message == null) return result;
        EmailContent$Attachment[] atts = EmailContent$Attachment.restoreAttachmentsWithMessageId(context, messageId);
        // Returns at the first missing attachment with flag bits 6 set, leaving later ones
        // unchecked; missing ones without those bits are deleted and the loop goes on.
        for (EmailContent$Attachment att : atts) {
            if (!Utility.attachmentExists(context, att)) {
                if ((att.mFlags & 6) != 0) {
                    if (att.mContentUri != null) {
                        // Clear out the contentUri field that may now be stale
                        ContentValues cv = new ContentValues();
                        cv.putNull("contentUri");
                        EmailContent$Attachment.update(context, EmailContent$Attachment.CONTENT_URI, att.mId, cv);
                    }
                    return true;
                } else {
                    Log.d("Email", "Unloaded attachment isn't marked for download: " +
                            att.mFileName + ", #" + att.mId + ", uri = " + att.mContentUri);
                    // Not marked for download and the file doesn't exist: drop the record
                    EmailContent$Attachment.delete(context, EmailContent$Attachment.CONTENT_URI, att.mId);
                }
            }
        }
        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static EmailAsyncTask getAsyncTask(Context context, long accountId) {
        return EmailAsyncTask.create(new Utility.NonInteractiveRunnable(context, accountId));
    }

    static class NonInteractiveRunnable implements Runnable {
        final Context mContext;
        final long mAccountId;

        public NonInteractiveRunnable(Context context, long accountId) {
            mContext = context;
            mAccountId = accountId;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Format date and time for compact display
     */
    public static String formatDateTime(Context context, long dateTime) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return dateFormat.format(dateTime) + " " + timeFormat.format(dateTime);
    }

    /**
     * Return if there is enough memory to perform some operation.
     * @param context
     * @param size the target size in bytes.
     */
    public static boolean hasEnoughMemory(Context context, long size) {
        if (size <= 0) {
            Log.w("Email", "Invalid memory requirement passed in for checking");
            return false;
        }

        // Compares against total physical memory, not free memory; while the total is unknown the
        // answer is false.
        long total = Utility.getTotalMemory(context);
        return total > size;
    }

    /**
     * Delete message's body files, including textfile and htmlfile.
     *
     * @param context - RT context used for file operations
     * @param msgId - The message want to delete body.
     */
    public static void deleteBodyFiles(final Context context, final long msgId) {
        // Failures are swallowed and delete results ignored; a missing body does nothing.
        try {
            EmailContent$Body body = EmailContent$Body.restoreBodyWithMessageId(context, msgId);
            if (body != null) {
                if (body.mTextFile != null) {
                    File txtbdy = new File(body.mTextFile);
                    if (txtbdy.exists())
                        txtbdy.delete();
                }

                if (body.mHtmlFile != null) {
                    File htmlbdy = new File(body.mHtmlFile);
                    if (htmlbdy.exists())
                        htmlbdy.delete();
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Simple wrapper for {@link #queryValue} to query Integer values.
     */
    public static Integer queryInteger(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder,
            int columnIndex) {
        return (Integer) queryValue(context, uri, projection, selection, selectionArgs, sortOrder,
                columnIndex, null, INT_GETTER);
    }

    public static String detectCharset(byte[] data) {
        UniversalDetector universalDetector = new UniversalDetector(null);
        universalDetector.handleData(data, 0, data.length);
        universalDetector.dataEnd();
        String result = universalDetector.getDetectedCharset();
        universalDetector.reset();

        // The detector yields null when it cannot tell, so "US-ASCII" is the fallback. data must
        // be non-null.
        if (result == null)
            result = "US-ASCII";

        return result;
    }

    public static StringBuilder appendHex(StringBuilder sb, int value) {
        // Only the low 8 bits are used: 0x1A5 and -91 both print as "A5".
        value &= 0xff;
        sb.append("0123456789ABCDEF".charAt(value >> 4));
        sb.append("0123456789ABCDEF".charAt(value & 0xf));
        return sb;
    }

    /**
     * Returns the low byte of the value as two upper-case hex digits.
     */
    public static String byteToHex(int b) {
        return appendHex(new StringBuilder(), b).toString();
    }

    /**
     * Check the attachment to see if it is downloaded and the minimum necessary data is present
     */
    public static boolean attachmentExists(Context context, EmailContent$Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        // In-memory bytes count as present without looking at the URI.
        if (attachment.mContentBytes != null) {
            return true;
        } else if (TextUtils.isEmpty(attachment.mContentUri)) {
            return false;
        }
        try {
            Uri fileUri = Uri.parse(attachment.mContentUri);
            try {
                // Opening and closing the stream tests that the content is reachable;
                // FileNotFoundException or any RuntimeException from parsing or opening means
                // absent.
                InputStream in = context.getContentResolver().openInputStream(fileUri);
                try {
                    in.close();
                } catch (IOException e1) {
                    // Ignore any IOException here; simply release resources
                }
            } catch (FileNotFoundException ex) {
                return false;
            }
        } catch (RuntimeException re) {
            Log.w("Email", "uri = " + attachment.mContentUri
                    + ", attachmentExists RuntimeException=" + re);
            return false;
        }
        return true;
    }

    public static synchronized void setTestMode(boolean isTestMode) {
        sTestMode = isTestMode;
    }

    /**
     * Check if mobile network is available
     */
    public static boolean hasMobileNetwork(Context context) {
        ConnectivityManager connectivityManager = ( ConnectivityManager )context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only tests that the device has a mobile network type, not that it is connected.
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
    }

    /**
     * Check if network connection is established
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = ( ConnectivityManager )context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Get current device physical memory.
     *
     * @param context
     * @return The memory size in byte.
     */
    public static long getTotalMemory(Context context) {

        // Just return the cached value, as the total memory may not change
        // frequently.
        if (cachedTotalMemory > 0) {
            return cachedTotalMemory;
        }

        // A null context or missing ActivityManager returns 0 without caching, so a later call
        // tries again.
        if (context == null) {
            Log.w("Email", "Cannot check device memory due to null context");
            return cachedTotalMemory;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        Object manager = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager instanceof ActivityManager) {
            ActivityManager activityManager = (ActivityManager) manager;
            activityManager.getMemoryInfo(memoryInfo);
        } else {
            Log.w("Email", "Cannot call AM to get memory information");
            return cachedTotalMemory;
        }

        // Update the cached value for later use
        cachedTotalMemory = memoryInfo.totalMem;

        return cachedTotalMemory;
    }

    /**
     * Check if the stylus mode supported
     */
    public static boolean hasStylusSupport(Context context) {
        boolean isPenSupport = false;
        // From M the answer comes from a static View method found by reflection, false if the call
        // fails; earlier releases check a system feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method method = View.class.getMethod("hasActiveStylusSupport");
                method.setAccessible(true);
                isPenSupport = (Boolean)method.invoke(null);
            } catch (Exception e) {
                Log.e("Email", "There is an exception when calling hasActiveStylusSupport()");
            }
        } else {
            PackageManager pm = context.getPackageManager();
            isPenSupport = pm == null ? false : pm.hasSystemFeature("asus.hardware.pen");
        }
        return isPenSupport;
    }

    public static boolean isAirViewEnabled(Context context) {
        boolean isAirviewEnable = false;
        boolean isAirviewPreview = false;
        try {
            Field airViewField = Settings.System.class.getField("AIRVIEW");
            String airviewName = null;
            airViewField.setAccessible(true);
            airviewName = (String)airViewField.get(null);
            // Both settings must equal 1; a missing setting reads -1 and a missing field lands in
            // a catch, each giving false.
            int airview = Settings.System.getInt(context.getContentResolver(), airviewName, -1);
            if (airview == 1) {
                isAirviewEnable = true;
            } else {
                isAirviewEnable = false;
            }
            try {
                Field airviewPreviewField = Settings.System.class.getField("AIRVIEW_PREVIEW");
                String airviewPreviewName = null;
                airviewPreviewField.setAccessible(true);
                airviewPreviewName = (String)airviewPreviewField.get(null);
                int airviewPreview = Settings.System.getInt(context.getContentResolver(), airviewPreviewName, -1);
                if (airviewPreview == 1) {
                    isAirviewPreview = true;
                } else {
                    isAirviewPreview = false;
                }
            } catch (Exception e) {

            }

        } catch (Exception e) {

        }
        if (isAirviewEnable && isAirviewPreview) {
            return true;
        } else {
            return false;
        }
    }

    public static String fromUtf8(byte[] b) {
        return decodeString(UTF_8, b);
    }

    public static String fromAscii(byte[] b) {
        return decodeString(US_ASCII, b);
    }

    public static byte[] toUtf8(String s) {
        return encodeString(UTF_8, s);
    }

    public static byte[] toAscii(String s) {
        return encodeString(US_ASCII, s);
    }

    public static ByteArrayInputStream streamFromAsciiString(String ascii) {
        return new ByteArrayInputStream(toAscii(ascii));
    }

    /**
     * 0xC3 and ASCII bytes give true; 0xA9 gives false.
     */
    public static boolean isFirstUtf8Byte(byte b) {
        // If the top 2 bits is '10', it's not a first byte.
        return (b & 0xc0) != 0x80;
    }

    public static String replaceBareLfWithCrlf(String str) {
        // All CRs are dropped first so an existing CRLF does not become CRCRLF; a lone CR
        // disappears. "a\r\nb\rc\n" becomes "a\r\nbc\r\n".
        return str.replace("\r", "").replace("\n", "\r\n");
    }

    public static boolean isTextViewNotEmpty(TextView view) {
        return !TextUtils.isEmpty(view.getText());
    }

    /**
     * Returns true if the text is a positive number below 65536.
     */
    public static boolean isPortFieldValid(TextView view) {
        CharSequence chars = view.getText();
        if (TextUtils.isEmpty(chars)) return false;
        Integer port;
        try {
            // Non-numbers and values outside int range fail parsing and return false; "0" and
            // "65536" are rejected, "1" and "65535" accepted.
            port = Integer.parseInt(chars.toString());
        } catch (NumberFormatException e) {
            return false;
        }
        return port.intValue() > 0 && port.intValue() < 65536;
    }

    public static boolean isServerNameValid(TextView view) {
        return isServerNameValid(view.getText().toString());
    }

    /**
     * Returns true if the trimmed name is usable as the host of an http URI.
     */
    public static boolean isServerNameValid(String serverName) {
        serverName = serverName.trim();
        if (TextUtils.isEmpty(serverName)) {
            return false;
        }
        try {
            new URI("http", null, serverName, -1, null, null, null);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Wraps the string in double quotes unless it is already quoted.
     */
    public static String quoteString(String s) {
        if (s == null) {
            return null;
        }
        // Needs a quote at each end, so a lone quote character is wrapped; "." stops at line
        // terminators, so text with a newline between quotes is wrapped again.
        if (!s.matches("^\".*\"$")) {
            return "\"" + s + "\"";
        }
        return s;
    }

    /**
     * Parses a compact "yyyyMMddTHHmmss" date time in GMT.
     */
    public static long parseDateTimeToMillis(String date) {
        return parseDateTimeToCalendar(date).getTimeInMillis();
    }

    /**
     * Parses a compact "yyyyMMddTHHmmss" date time into a GMT calendar.
     */
    public static GregorianCalendar parseDateTimeToCalendar(String date) {
        // Fixed positions: year 0-3, month 4-5, day 6-7, position 8 skipped, then hour, minute and
        // second in pairs. The month drops by one because Calendar months start at 0. Short input
        // throws StringIndexOutOfBoundsException, non-digits NumberFormatException.
        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)),
                Integer.parseInt(date.substring(9, 11)), Integer.parseInt(date.substring(11, 13)),
                Integer.parseInt(date.substring(13, 15)));
        // The zone is set before the time is first computed, so the fields are taken as GMT rather
        // than the default zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal;
    }

    /**
     * Parses a "yyyy-MM-ddTHH:mm:ss" date time in GMT.
     */
    public static long parseEmailDateTimeToMillis(String date) {
        // Same as above with the separators at 4, 7, 10, 13 and 16 skipped; the zone is likewise
        // set before the time is read.
        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)),
                Integer.parseInt(date.substring(11, 13)), Integer.parseInt(date.substring(14, 16)),
                Integer.parseInt(date.substring(17, 19)));
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis();
    }

    public static String encodeBase64(String s) {
        // Uses the platform default charset; DEFAULT does not set NO_WRAP, so the output contains
        // line breaks and ends with a newline.
        return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
    }

    /**
     * Returns a short decimal hash derived from the SHA-1 digest of the value,
     * or null if SHA-1 is not available.
     */
    public static String getSmallHash(final String value) {
        final MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException impossible) {
            return null;
        }
        // Hashes the UTF-8 bytes, so the result does not depend on the platform charset.
        sha.update(toUtf8(value));
        final int hash = getSmallHashFromSha1(sha.digest());
        return Integer.toString(hash);
    }

    /**
     * Takes four bytes of the digest at the offset given by the low nibble of the last byte
     * and returns them as a non-negative int.
     */
    static int getSmallHashFromSha1(byte[] sha1) {
        // The low nibble of the last byte picks an offset from 0 to 15, so offset + 3 stays inside
        // the 20-byte digest. A last byte of 0x2A gives offset 10 and reads bytes 10 to 13.
        final int offset = sha1[19] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so the result is never negative.
        return ((sha1[offset] & 0x7f) << 24)
                | ((sha1[offset + 1] & 0xff) << 16)
                | ((sha1[offset + 2] & 0xff) << 8)
                | ((sha1[offset + 3] & 0xff));
    }

    /**
     * Returns the text after the last ": ", unless it occurs in the first two characters
     * or the text starts with punctuation; the result is trimmed.
     */
    public static String stripLeadingLabel(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // "Re: Hello" gives "Hello"; "A: b: c" gives "c" because the last ": " counts; ": x" and
        // "[x]: y" are only trimmed.
        int index = text.lastIndexOf(": ");
        boolean startsWithPunct = text.matches("\\p{Punct}.*");
        if (index >= 2 && !startsWithPunct) {
            index += 2;
            return text.substring(index).trim();
        }
        return text.trim();
    }

    public static String[] splitCommaList(String list) {
        // Pieces are not trimmed and trailing empty pieces are dropped: "a, b," gives ["a", " b"].
        return TextUtils.isEmpty(list) ? null : list.split(",");
    }

    /**
     * Returns the tier for the smaller of the two policy limits, or 7 without a policy.
     */
    public static int getPolicyTier(Policy policy) {
        if (policy == null) {
            return 7;
        }
        // -1 means the size is unset; with both unset the limit stays Integer.MAX_VALUE and maps
        // to tier 7. Text 30 and HTML 8 give limit 8 and tier 3.
        int limit = Integer.MAX_VALUE;
        if (policy.mMaxTextTruncationSize != -1) {
            limit = Math.min(limit, policy.mMaxTextTruncationSize);
        }
        if (policy.mMaxHtmlTruncationSize != -1) {
            limit = Math.min(limit, policy.mMaxHtmlTruncationSize);
        }
        return getTierForLimit(limit);
    }

    /**
     * Maps a limit to a tier from 1 to 7.
     */
    public static int getTierForLimit(int limit) {
        // Limits from 21 to 50 keep the initial 5. Examples: 0 gives 1, 5 gives 2, 15 gives 4, 40
        // gives 5, 80 gives 6, 150 gives 7.
        int tier = 5;
        if (limit <= 0) {
            tier = 1;
        } else if (limit <= 5) {
            tier = 2;
        } else if (limit <= 10) {
            tier = 3;
        } else if (limit <= 20) {
            tier = 4;
        } else if (limit > 50) {
            tier = limit <= 100 ? 6 : limit <= 200 ? 7 : 7;
        }
        return tier;
    }

    /**
     * Maps flag bits 0x40, 0x80 and 0x100 to the types 1, 3 and 2; 0 if none is set.
     */
    public static int getTypeFromFlags(int flags) {
        // When several bits are set the first test wins: 0x180 gives 3, 0x140 gives 1.
        int type = 0;
        if ((flags & 0x40) != 0) {
            type = 1;
        } else if ((flags & 0x80) != 0) {
            type = 3;
        } else if ((flags & 0x100) != 0) {
            type = 2;
        }
        return type;
    }

    /**
     * Describes a cursor and every cursor it wraps.
     */
    public static String dumpCursor(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Cursor c = cursor;
        while (c != null) {
            sb.append(c.getClass());
            sb.append("/");
            sb.append(c.toString());
            if (c.isClosed()) {
                sb.append(" (closed)");
            }
            if (!(c instanceof CursorWrapper)) {
                break;
            }
            c = ((CursorWrapper) c).getWrappedCursor();
            sb.append(", ");
        }
        return sb.append("]").toString();
    }

    public static void cancelTaskInterrupt(EmailAsyncTask<?, ?, ?> task) {
        // Unlike cancelTask, the status is not checked and the task is always interrupted.
        if (task != null) {
            task.cancel(true);
        }
    }

    public static long[] toPrimitiveLongArray(Collection<Long> collection) {
        final long[] ret = new long[collection.size()];
        Iterator<Long> iterator = collection.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            // Null elements throw when unboxed.
            ret[i] = iterator.next();
            i++;
        }
        return ret;
    }

    public static String[] toStringArray(long[] values) {
        String[] result = new String[values.length];
        int i = 0;
        for (long value : values) {
            result[i++] = String.valueOf(value);
        }
        return result;
    }

    public static Set<Long> toLongSet(long[] array) {
        final int size = array.length;
        // Duplicates collapse, so the set can be smaller than the array.
        HashSet<Long> ret = new HashSet<Long>(size);
        for (int i = 0; i < size; i++) {
            ret.add(array[i]);
        }
        return ret;
    }

    /**
     * Runs the runnable on the thread pool executor.
     */
    @Deprecated
    public static AsyncTask<Void, Void, Void> runAsync(final Runnable runnable) {
        // Runs on the thread pool executor, so tasks may run in parallel rather than one after
        // another.
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the display name of the content, or the last path segment if it has none.
     */
    public static String getContentFileName(Context context, Uri uri) {
        String name = queryString(context, uri, DISPLAY_NAME_PROJECTION, null, null, null, 0);
        // Falls back to the last path segment when there is no row or the name is null.
        return name == null ? uri.getLastPathSegment() : name;
    }

    public static String dumpFragment(Fragment f) {
        StringWriter sw = new StringWriter();
        PrintWriter w = new PrintWriter(sw);
        f.dump("", new FileDescriptor(), w, new String[0]);
        return sw.toString();
    }

    /**
     * Returns "@domain" if domainPart is set, else the local part; null if the address
     * does not have exactly one "@".
     */
    public static String getEmailAddressPart(String address, boolean domainPart) {
        String result = null;
        if (!TextUtils.isEmpty(address)) {
            // "a@b" gives "@b" or "a"; "a@b@c" and "a@" give null, the latter because split drops
            // the trailing empty piece.
            String[] parts = address.split("@");
            if (parts.length == 2) {
                result = domainPart ? "@" + parts[1] : parts[0];
            }
        }
        return result;
    }

    /**
     * Writes the content to dir/fileName. Returns the file path, or the content itself
     * if writing failed.
     */
    public static String writeLargeMessageToFile(String dir, String fileName, String content) {
        // A newline follows the content. On IOException the content is returned unchanged, so
        // callers get either a path or the text itself.
        try {
            File file = new File(dir, fileName);
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(content);
                bw.newLine();
            } finally {
                bw.close();
            }
            content = file.getPath();
        } catch (IOException e) {
            Log.e("Email", "WriteLargeSizeMessageToFile IOException: " + e);
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Truncates the file name to maxLength, keeping the extension when the base name is
     * longer than the extension.
     */
    public static String truncateFileName(String name, int maxLength) {
        // Requires name to be at least maxLength long and maxLength at least the extension length,
        // since both branches cut to maxLength. "report.pdf" with 6 keeps ".pdf" and gives
        // "re.pdf"; "a.longext" with 5 has a base no longer than its extension and gives "a.lon".
        int dotPos = name.lastIndexOf('.');
        if (dotPos == -1) {
            return name.substring(0, maxLength);
        }
        String extension = name.substring(dotPos);
        String baseName = name.substring(0, dotPos);
        return baseName.length() > extension.length()
                ? name.substring(0, maxLength - extension.length()) + extension
                : name.substring(0, maxLength);
    }

    public static String generateMessageId() {
        StringBuffer sb = new StringBuffer();
        sb.append("<");
        for (int i = 0; i < 24; i++) {
            // Each of the 24 characters is a base-36 digit from 0 to 34, so "0" to "9" and "a" to
            // "y".
            sb.append(Integer.toString((int) (Math.random() * 35), 36));
        }
        return sb.append(".").append(Long.toString(System.currentTimeMillis()))
                .append("@email.android.com>").toString();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Show toast in the main thread.
     */
    public static void showToast(Context context, int resId) {
        if (context != null) {
            postToast(context, context.getResources().getString(resId));
        }
    }

    /**
     * Get the vip address map
     */
    @Deprecated
    public static ConcurrentHashMap getVipAddressMap() {
        return VIPManager.getInstance().getVipAddressMap();
    }

    /**
     * Returns the usable space in bytes of the data partition.
     */
    public static long getFreeDataSpace() {
        File path = Environment.getDataDirectory();
        return path.getUsableSpace();
    }

    /**
     * Get SystemProperties device name
     * @return SystemProperties device name or empty string
     */
    public static String getDeviceName() {
        Class c = AMAXReflector.findClass("android.os.SystemProperties");
        String result = "";
        if (c != null)
        {
            result = (String)AMAXReflector.invokeStaticMethod("get", c, "ro.product.device", "");
            if (result == null) {
                result = "";
            }
        }
        return  result;
    }

    public static boolean isVendorDevice() {
        String manufacturerName = "unknown";
        String brandName = "unknown";
        Class c = AMAXReflector.findClass("android.os.SystemProperties");
        if (c != null) {
            manufacturerName = (String) AMAXReflector.invokeStaticMethod("get", c,
                    "ro.product.manufacturer", "unknown");
            brandName = (String) AMAXReflector.invokeStaticMethod("get", c, "ro.product.brand",
                    "unknown");
        }

        // The brand check on the right returns false even when the manufacturer matches.
        return ((brandName.equalsIgnoreCase("asus")) || (manufacturerName
                .equalsIgnoreCase("asus"))) && !(brandName.equalsIgnoreCase("google"));
    }

    // SKU prefixes checked by isAnyKnownSku().
    public static final String[] KNOWN_SKUS = { "CN", "CUCC", "CTA", "LR", "IQY" };

    /**
     * Check whether the build SKU property starts with the given SKU, ignoring case.
     * @return true if the build SKU matches
     */
    public static boolean isSku(String sku) {
        boolean isMatch = false;
        if (sku != null && !sku.isEmpty()) {
            Class c = AMAXReflector.findClass("android.os.SystemProperties");
            String skuOut = "";
            if (c != null) {
                skuOut = (String) AMAXReflector.invokeStaticMethod("get", // Method
                        c, // Class
                        "ro.build.asus.sku", // Property
                        "");// Default value
            }
            // Prefix match ignoring case, so "CN" matches any sku starting with it; null or empty
            // sku gives false.
            if (skuOut.toLowerCase().startsWith(sku.toLowerCase())) {
                isMatch = true;
            }
        } else {
            Log.w("Email", "No target SKU specified for checking");
        }

        return isMatch;
    }

    /**
     * Check if device is AT&T sku
     *
     * @return  true if device is AT&T sku,
     *          false if not.
     */
    public static boolean isAttSku() {
        return isSku("ATT");
    }

    public static boolean isMonkeyTestMode() {
        return sTestMode;
    }

    private static boolean sTestMode = false;

    public static boolean isMonkeyRunning() {
        boolean result = false;
        Class c = AMAXReflector.findClass("android.os.SystemProperties");

        if (c == null)
            return result;

        Boolean value = (Boolean) AMAXReflector.invokeStaticMethod("getBoolean", c, "debug.monkey",
                Boolean.valueOf(false));

        // false when the property class or value is unavailable.
        result = (value != null) ? value.booleanValue() : false;

        return result;
    }

    /**
     * Check if device has any of the known SKUs
     *
     * @return  true if device has any known sku,
     *          false if not.
     */
    public static boolean isAnyKnownSku() {
        boolean isSkuResult = false;
        for(String sku : KNOWN_SKUS) {
            if (Utility.isSku(sku)) {
                isSkuResult = true;
                break;
            }
        }
        return isSkuResult;
    }

    public static void setStrictMode(boolean enabled) {
        // The thread policy applies to the calling thread only; the VM policy to the whole
        // process.
        StrictMode.setThreadPolicy(enabled
                ? new StrictMode.ThreadPolicy.Builder().detectAll().build()
                : StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(enabled
                ? new StrictMode.VmPolicy.Builder().detectAll().build()
                : StrictMode.VmPolicy.LAX);
    }

    /**
     * Adds a one-row limit only for content URIs with the authority below; other URIs pass through
     * unchanged.
     */
    static Uri mapProviderUri(Uri uri) {
        if ("content".equals(uri.getScheme())
                && "com.teltario.email.provider".equals(uri.getAuthority())) {
            return EmailContent.uriWithLimit(uri, 1);
        } else {
            return uri;
        }
    }

    private static volatile boolean sActivityResumed;

    /** Screens set this in onResume and clear it in onPause, so that work finishing in the
     * background knows whether a screen of the app is in front. */
    public static void setActivityResumed(boolean resumed) {
        sActivityResumed = resumed;
    }

    public static boolean isActivityResumed() {
        return sActivityResumed;
    }

    /** Asks before leaving an unsent message, unless a monkey run drives the screens. */
    public static boolean shouldConfirmBackKey() {
        return !isMonkeyRunning();
    }

    /** AT&T builds keep status banners until the next one and list "check manually" as a
     * check frequency, and group the message list by date unless the user chose otherwise. */
    public static boolean isBannerPersistent() {
        return isAttSku();
    }

    public static boolean isManualCheckSupported() {
        return isAttSku();
    }

    public static boolean useDateViewByDefault() {
        return isAttSku();
    }

    /** Clears the account's count of new messages; the combined view's id (1 << 60) clears every
     * account's. */
    public static void clearNewMessageCount(Context context, long accountId) {
        ContentValues cv = new ContentValues();
        cv.put("newMessageCount", 0);
        if (accountId == 1152921504606846976L) {
            context.getContentResolver().update(Account.CONTENT_URI, cv, null, null);
        } else {
            EmailContent.update(context, Account.CONTENT_URI, accountId, cv);
        }
    }

    /** The text as a list snippet: runs of white space made one space, at most 200 characters. */
    public static String createSnippet(String text) {
        if (text == null) {
            return "";
        }
        String snippet = text.replaceAll("\\s+", " ").trim();
        return snippet.length() > 200 ? snippet.substring(0, 200) : snippet;
    }
}
