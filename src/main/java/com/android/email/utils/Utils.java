/*
 * Static helpers for the message list and message views. One path turns a message into a deferred
 * task carrying an intent that reopens it. Another starts marquee scrolling on list rows. A third
 * decides whether a message's content is fully downloaded, using the account's protocol version
 * and the message's attachment rows. Others check runtime-permission support and build SQL ORDER
 * BY clauses, with an optional LIMIT, for plain and grouped message lists, and one lists processes
 * by running ps. The methods share no mutable state; the static projection and selection fields
 * are read only by isMessageLoaded.
 */
package com.android.email.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.activity.EmailActivity;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.TaskUtilities;
import com.android.emailcommon.utility.Utility;
import com.teltario.laterhandle.DoItLaterHelper;
import com.teltario.pimcommon.AMAXReflector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Utils {
    private static String[] protocolVersionProjection = {"protocolVersion"};
    private static String[] attachmentProjection = {"_id", "contentUri"};
    /**
     * Selection prefix with the message id concatenated directly, so message 42 gives
     * messageKey=42.
     */
    private static String attachmentMessageKeySelection = "messageKey=";

    /**
     * A null message is ignored. The task title is the display name of the first sender when mFrom
     * is non-empty and unpacks to an address, and the message's own display name otherwise. The
     * task is marked as created by a contact only when that sender's address is a key of the VIP
     * address map. The attached intent reopens this message in its account and mailbox.
     */
    public static void openMessageInDoItLater(Context context, EmailContent$Message msg, long mailboxId, long accountId) {
        if (msg != null) {
            View container = null;
            if (context instanceof Activity) {
                // The anchor view is looked up only for an Activity context; any other context
                // passes a null container to addLaterTask.
                container = DoItLaterHelper.getAnchorView((Activity) context);
            }
            Address from = null;
            if (!TextUtils.isEmpty(msg.mFrom)) {
                from = Address.unpackFirst(msg.mFrom);
            }
            String title = from == null ? msg.mDisplayName : from.getDisplayName();
            boolean isCreatedByContact = from == null ? false : Utility.getVipAddressMap().containsKey(from.getAddress());
            Bundle taskBundle = TaskUtilities.createLaterBundle(title, msg.mSubject, msg.mSnippet, 2, msg.mTimeStamp, isCreatedByContact);
            Intent intent = EmailActivity.createOpenMessageIntent(accountId, mailboxId, msg.mId);
            intent.putExtra("LAUNCH_FROM_OTHER_APPLICATION", true);
            DoItLaterHelper.addLaterTask(context, container, taskBundle, null, intent);
        }
    }

    public static void marqueeTitles(final ListView listView) {
        if (listView != null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The task runs 10 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only rows attached to the list when the task runs are covered; rows
                        // bound afterwards are not selected.
                        for (int i = 0; i < listView.getChildCount(); i++) {
                            TextView textView = (TextView) listView.getChildAt(i).findViewById(16908310);
                            if (textView != null) {
                                textView.setSelected(true);
                            }
                        }
                    } catch (Throwable e) {
                        EmailLog.e("AsusEmail", "Can't make textView marquee");
                    }
                }
            }, 10L);
        }
    }

    /**
     * A truncated message is reported as not loaded without touching the database. Otherwise an
     * account row that is missing or cannot be read counts as loaded. Below protocol 12.0, the
     * message counts as loaded only when no attachment row has a null or empty contentUri. For
     * example, version 2.5 with one attachment whose contentUri is empty returns false, and a
     * message with no attachment rows returns true.
     */
    public static boolean isMessageLoaded(Context context, long accountId, long messageId, boolean truncated) {
        double protocolVersion;
        if (truncated) {
            EmailLog.d("AsusEmail", "The truncated flag is true.");
            return false;
        }
        Cursor cursor = null;
        try {
            // Queries the single account row by appending the id to the account URI, for example
            // account 7 becomes CONTENT_URI/7.
            cursor = context.getContentResolver().query(Uri.withAppendedPath(Account.CONTENT_URI, String.valueOf(accountId)), protocolVersionProjection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return true;
            }
            // The version is stored as text and parsed, so "12.1" becomes 12.1. A null or
            // non-numeric value throws into the catch below and yields true.
            protocolVersion = Double.parseDouble(cursor.getString(0));
        } catch (Exception e) {
            EmailLog.e("AsusEmail", "Can't get protocol version");
            e.printStackTrace();
            return true;
        } finally {
            // The first cursor is closed here before the variable is reused for the attachment
            // query.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Accounts on protocol 12.0 or later are treated as loaded without checking attachments.
        if (protocolVersion >= 12.0d) {
            return true;
        }
        try {
            // Scans every attachment row of the message and stops at the first one without a
            // content URI.
            cursor = context.getContentResolver().query(EmailContent$Attachment.CONTENT_URI, attachmentProjection, attachmentMessageKeySelection + messageId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String imgUri = cursor.getString(1);
                    if (imgUri == null || imgUri.length() == 0) {
                        EmailLog.d("AsusEmail", "ATTACHMENT " + cursor.getString(0) + " unloaded.");
                        return false;
                    }
                } while (cursor.moveToNext());
            }
            return true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Both the device API level and the app's targetSdkVersion must be at least 23. A device at 23
     * running an app that targets 22 returns false.
     */
    public static boolean isRuntimePermissionSupported(Context context) {
        boolean marshmallow = Build.VERSION.SDK_INT >= 23;
        boolean supported = context.getApplicationInfo().targetSdkVersion >= 23;
        return marshmallow && supported;
    }

    public static void disableAirView(View target) {
        // Asks the helper to call setAirViewEnabled(false) on target by name, so target's class
        // needs no compile-time dependency on that method.
        AMAXReflector.invokeMethod("setAirViewEnabled", target, new Object[]{false});
    }

    /**
     * Works like buildOrderBy, but for every sortField except 0 and 3 it sorts on the group
     * aggregates aliased in MessageHeaderMetadata.GROUPED_HEADER_COLUMNS instead of per-message
     * columns. Example: sortField 4, sortOrder 2, delimiter 0 gives "displayName COLLATE NOCASE
     * ASC, groupingImportance DESC, timeStamp DESC, _id DESC". sortField 1, sortOrder 4, delimiter
     * 20 gives "groupingFlagRead ASC, timeStamp DESC, _id DESC LIMIT 20".
     */
    public static String buildGroupedOrderBy(int sortField, int sortOrder, int delimiter) {
        StringBuilder result = new StringBuilder();
        boolean grouped = (sortField == 0 || sortField == 3) ? false : true;
        // sortField 3 and 4 first order by sender display name, ignoring case, and the chosen
        // order applies within each name.
        if (sortField == 3 || sortField == 4) {
            result.append("displayName").append(" COLLATE NOCASE ASC, ");
        }
        // Every case ends with _id DESC, so rows with equal timestamps still come back in a fixed
        // order. A sortOrder outside 0–5 appends nothing here.
        switch (sortOrder) {
            case 0:
                result.append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 1:
                result.append("timeStamp").append(" ASC, ").append("_id").append(" DESC");
                break;
            case 2:
                result.append(grouped ? "groupingImportance" : "AEimportance").append(" DESC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 3:
                result.append(grouped ? "groupingImportance" : "AEimportance").append(" ASC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 4:
                result.append(grouped ? "groupingFlagRead" : "flagRead").append(" ASC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 5:
                result.append(grouped ? "groupingFlagFavorite" : "flagFavorite").append(" DESC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
        }
        // A delimiter of zero or less means no LIMIT.
        if (delimiter > 0) {
            result.append(" LIMIT ").append(delimiter);
        }
        return result.toString();
    }

    /**
     * Builds an ORDER BY clause on per-message columns only. sortOrder picks the main key (0/1
     * time descending or ascending, 2/3 importance, 4 unread first, 5 favorites first), and time
     * then _id break ties. Example: sortField 3, sortOrder 0, delimiter 0 gives "displayName
     * COLLATE NOCASE ASC, timeStamp DESC, _id DESC".
     */
    public static String buildOrderBy(int sortField, int sortOrder, int delimiter) {
        StringBuilder result = new StringBuilder();
        if (sortField == 3 || sortField == 4) {
            result.append("displayName").append(" COLLATE NOCASE ASC, ");
        }
        switch (sortOrder) {
            case 0:
                result.append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 1:
                result.append("timeStamp").append(" ASC, ").append("_id").append(" DESC");
                break;
            case 2:
                result.append("AEimportance").append(" DESC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 3:
                result.append("AEimportance").append(" ASC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 4:
                result.append("flagRead").append(" ASC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
            case 5:
                result.append("flagFavorite").append(" DESC, ").append("timeStamp").append(" DESC, ").append("_id").append(" DESC");
                break;
        }
        if (delimiter > 0) {
            result.append(" LIMIT ").append(delimiter);
        }
        return result.toString();
    }

    /**
     * Runs ps and keeps the lines whose first field contains "_a". Each kept line gives the first
     * field as user, the second as pid and the last as package. For example, "u0_a12 1234 …
     * com.example.app" becomes (u0_a12, 1234, com.example.app). Any exception makes the whole call
     * return null instead of a partial list.
     */
    public static ArrayList listUserProcesses() {
        try {
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            ArrayList processes = new ArrayList();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                } else if (line != null) {
                    // A line with no space makes indexOf return -1, so substring throws and the
                    // method returns null.
                    String user = line.substring(0, line.indexOf(" "));
                    if (user.indexOf("_a") != -1) {
                        String substring = line.substring(line.indexOf(" "), line.length());
                        String temp = substring.trim();
                        // The pid is the first token after the user; a non-numeric token throws
                        // NumberFormatException, which is caught below.
                        int pid = Integer.valueOf(temp.substring(0, temp.indexOf(" ")));
                        String pkg = temp.substring(temp.lastIndexOf(" "), temp.length()).trim();
                        processes.add(new UserProcessInfo(user, pid, pkg));
                    }
                }
            }
            // stderr is read only after stdout reaches end of stream, and each line is logged. The
            // streams are then closed and the process is waited for before it is destroyed.
            while (true) {
                String errorMsg = bufferedReader.readLine();
                if (errorMsg != null) {
                    EmailLog.i("AsusEmail", "read process cause error exception : " + errorMsg);
                } else {
                    in.close();
                    bufferedReader.close();
                    process.waitFor();
                    process.destroy();
                    return processes;
                }
            }
        } catch (Exception ex) {
            EmailLog.i("AsusEmail", "Runtime cmd : adb shell ps exception : " + ex.getMessage().toString());
            return null;
        }
    }
}
