/*
 * Sends usage and error analytics events, each built as a source, a medium, a campaign string and
 * a long value, and passed to TrackerManager.trackEventWithLabel. Most send methods wrap that work
 * in a SendEventHelper or a Sender. Each of these starts its async base task with the context, an
 * event key and a switch key, and runs its callback only when the task yields a non-null
 * TrackerName. sendPeriodicReports gates a daily batch. The batch starts many such tasks, plus
 * account-scanning tasks that read account ids off the main thread and then report per-account
 * settings. Counter reports read integers from Preferences, send them and reset them to zero. The
 * static appContext, set by getInstance, is the only context sendStaticHostAuthInfo can use, and
 * handleException either rethrows or logs, depending on the debug logging preference.
 */
package com.teltario.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceActivity;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.email.Preferences;
import com.android.email.activity.EmailActivity;
import com.android.email.activity.MessageCompose$ComposeActions;
import com.android.email.chips.ChipsActionDialog$RecipientAction;
import com.android.email.utils.EmailLog;
import com.android.email.wear.WearEmailControllerService$WearEmailActionGA;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.VIPManager;
import com.android.exchange.Eas;
import com.teltario.analytics.GATracker.TrackerName;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Keeps no per-instance state: its single instance exists only so the private constructor can
 * store the application context in the static appContext field.
 */
public class EventSender {

    /**
     * Stays null until getInstance first runs, and sendStaticHostAuthInfo silently does nothing
     * while it is null. It holds the application context rather than the caller's, so keeping it
     * in a static field does not keep an activity reachable.
     */
    private static Context appContext;
    /**
     * Created lazily by getInstance; only the first call assigns it, so contexts passed on later
     * calls are ignored.
     */
    private static EventSender instance = null;
    /**
     * Calls getApplicationContext so that whatever context the caller passes, only the
     * application-wide one is kept in the static field.
     */
    private EventSender(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Chooses the medium text through getSendTypeName. Daily is used by the account-scanning tasks
     * of the daily batch; Manual is used by the public single-event methods that take a setting
     * value.
     */
    public enum SendType {
        Daily,
        Manual
    }

    /**
     * The label is the current local date as yyyyMMdd and the value 1 counts one day of use.
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private static void trackDailyUse(Context context, TrackerName tracker) {
        Time current_time = new Time();
        current_time.setToNow();
        // Time.month is zero-based, so the +1 makes a month field of 0 print as 01. A day of 5
        // prints as 05 through the %02d padding.
        TrackerManager.trackEventWithLabel(tracker, context, "General_App_Usage", "Daily_Use", String.format(
                Locale.US, "%04d%02d%02d", 
                current_time.year, current_time.month + 1, current_time.monthDay), Long.valueOf(1));
    }

    /**
     * Same date label and value as trackDailyUse, but sent under a separate source and action
     * text, so the two series are counted apart.
     */
    private static void trackTestDailyUse(Context context, TrackerName tracker) {
        Time current_time = new Time();
        current_time.setToNow();
        TrackerManager.trackEventWithLabel(tracker, context, "Test DAU(sample rate:50%)", "DailyUse", String.format(
                Locale.US, "%04d%02d%02d", 
                current_time.year, current_time.month + 1, current_time.monthDay), Long.valueOf(1));
    }

    /**
     * Sends an empty label with value 0; only the source and medium texts identify the event.
     */
    static void trackActivateApp(Context context, TrackerName tracker) {
        TrackerManager.trackEventWithLabel(tracker, context, "General_App_Usage", "Activate_App", "", Long.valueOf(0));
    }

    /**
     * Reads the flags column of one account row and reports two of its bits as true/false text
     * inside an error-report event. Nothing is sent when the account row is not found.
     */
    private static void trackAccountFlags(Context context, TrackerName tracker, long accountId) {
        Cursor c = null;
        final String[] PROJECTION = {
                "flags"
        };
        // The selection is built by concatenating the numeric id, so it matches at most the row
        // with that _id; only the first row is read.
        c = context.getContentResolver().query(Account.CONTENT_URI,
                PROJECTION, "_id" + "=" + accountId, null, null);
        // A non-null but empty cursor is closed here without sending anything, and a null cursor
        // means nothing to close or send.
        if (c != null && c.getCount() > 0) {
            try {
                c.moveToFirst();
                long accountFlags = c.getLong(c.getColumnIndex("flags"));
                // Each bit test is masked and compared with zero. For example, flags of 0x2000
                // give "Show picture: true ,Download attachments: false", and 0x2100 gives true
                // for both.
                String flags = "Show picture: " + ((accountFlags & 0x2000L) > 0)
                        + " ,Download attachments: " + ((accountFlags & 0x100L) > 0);
                TrackerManager.trackEventWithLabel(tracker, context, "Error Report", "Page not response", flags, Long.valueOf(0));
            }
            finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }
    }

    /**
     * The medium is "EAS" only for accountType "eas"; every other type is reported as "IMAP". A
     * null accountType throws inside the later callback, not here.
     */
    public static void sendTapToSetMoreSyncDays(Context context, final String accountType, final int syncDays) {
        // This try covers only building and starting the task. The callback runs later in
        // onPostExecute, so exceptions thrown while building the event there are not caught by
        // this block.
        try {
            new SendEventHelper(context, "tapToSetMoreSyncDays", "switch_tapToSetMoreSyncDays",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackTapToSetMoreSyncDays(context, tracker, accountType, syncDays);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * days is unboxed when formatSyncDays is called inside the callback, so a null value fails
     * only when the task completes.
     */
    public static void sendDaysOfEmailToDisplay(Context context, final Integer days) {
        try {
            new SendEventHelper(context, "sendDaysOfEmailToDisplay", "switch_sendDaysOfEmailToDisplay",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackFolderSync(context, tracker, days);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * firstTime picks between the two campaign texts in trackRateUs; it is unboxed there, so null
     * fails inside the callback.
     */
    public static void sendRateUs(Context context, final Boolean firstTime) {
        try {
            new SendEventHelper(context, "rateUs", "switch_rateUs",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackRateUs(context, tracker, firstTime);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Reports the receiving auth and, when needed, the sending auth, each as a separate task with
     * an empty detail, which trackHostAuthResult treats as the success path.
     */
    public static void reportHostAuths(Context context, HostAuth recvAuth,
            HostAuth sendAuth) {
        try {
            // A null recvAuth still starts a task, but trackHostAuthResult returns early for a
            // null auth, so no event results from it.
            reportHostAuth(context, recvAuth);
            // The sending auth is skipped only when both auths exist and both use "eas". For
            // example, an eas receive auth with an smtp send auth reports both, and a null
            // recvAuth with a non-null sendAuth reports only the send side.
            if (sendAuth != null && (recvAuth == null || 
                    !"eas".equals(recvAuth.mProtocol) || !"eas".equals(sendAuth.mProtocol))) {
                reportHostAuth(context, sendAuth);
            }
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * The only sender that takes no context. It relies on appContext, so it does nothing at all
     * until getInstance has run at least once in the process.
     */
    public static void sendStaticHostAuthInfo(final String detail, final int value) {
        if (appContext != null) {
            try {
                new SendEventHelper(appContext, "sendHostAuthInfo", "switch_sendHostAuthInfo",
                        new SendEventHelperCallBackInterface() {
                            @Override
                            public void invoke(Context context, TrackerName tracker) {
                                // detail and value become the label "detail:value" under the
                                // account-creation failure source; see
                                // trackTransportHostAuthError.
                                trackTransportHostAuthError(context, tracker, detail, value);
                            }
                        }).startTask();
            } catch (Exception ex) {
                handleException(appContext, ex);
            }
        }
    }

    /**
     * detail selects the outcome in trackHostAuthResult: an empty string sends three success
     * events, and any other text sends one failure event carrying it.
     */
    public static void sendHostAuthInfo(Context context, final HostAuth auth, final String detail) {
        try {
            new SendEventHelper(context, "sendHostAuthInfo", "switch_sendHostAuthInfo",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackHostAuthResult(context, tracker, auth, detail);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * mailCount is bucketed into five levels by trackMailInThreadLevel before sending; the raw
     * count itself is not sent.
     */
    public static void sendMailCountInThread(Context context, final int mailCount) {
        try {
            new SendEventHelper(context, "sendMailCountInThread", "switch_sendMailCountInThread",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackMailInThreadLevel(context, tracker, mailCount);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Always passes enable and firstClick as true, so this reports the fixed "First click" medium
     * and campaign, never the checked state.
     */
    public static void sendSyncMailOption(Context context) {
        try {
            new SendEventHelper(context, "syncMailOption", "switch_syncMailOption",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackSyncEmailOption(context, tracker, true, true);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Reports one email sync-days value with the "manual" medium; the daily batch reports the same
     * event for every account through sendEASSyncDays.
     */
    public static void sendEASSyncDaysManual(Context context, final int daysOfSync) {
        try {
            new SendEventHelper(context, "sendEASSyncDays", "switch_sendEASSyncDays",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackSyncDays(context, tracker, SendType.Manual, daysOfSync);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Uses the same event and switch keys as the email sync-days report, so both are enabled or
     * disabled together; the label gets the calendar_ prefix.
     */
    public static void sendCalendarEASSyncDays(Context context, final int daysOfSync) {
        try {
            new SendEventHelper(context, "sendEASSyncDays", "switch_sendEASSyncDays",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            sendCalendarSyncDays(context, tracker, SendType.Manual, daysOfSync);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Reports only the Wi-Fi truncation choice, as "manual"; the daily batch reports both the
     * mobile and the Wi-Fi values per account.
     */
    public static void sendWifiTruncationSize(Context context, final int truncationSize) {
        try {
            new SendEventHelper(context, "sendTruncationSize", "switch_sendTruncationSize",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackWifiTruncation(context, tracker, SendType.Manual, truncationSize);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Sends exactly the same Wi-Fi event, with the same keys and the Manual type, as
     * sendWifiTruncationSize.
     */
    public static void sendWifiTruncationSizeOption(Context context, final int truncationSize) {
        try {
            new SendEventHelper(context, "sendTruncationSize", "switch_sendTruncationSize",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackWifiTruncation(context, tracker, SendType.Manual, truncationSize);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Runs synchronously with a tracker that was already resolved, so it is the one public sender
     * here that needs a TrackerName from the caller. It is used both by the manual helper above
     * and per account by the sendEASSyncDays task.
     */
    public static void sendCalendarSyncDays(Context context, TrackerName tracker, SendType sendType, final int daysOfSync) {
        try {
            TrackerManager.trackEventWithLabel(tracker, context, "Sync days", getSendTypeName(sendType),
                    "calendar_" + formatCalendarSyncDays(daysOfSync), Long.valueOf(0));
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * The length goes into the event value, not the label, so the tracker can sum or average it
     * while the label stays constant.
     */
    public static void sendSearchFilterLength(Context context, final int length) {
        try {
            new SendEventHelper(context, "sendSearchFilterLength", "switch_sendSearchFilterLength",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackSearchFilterLength(context, tracker, length);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Passes the "manual" text directly as the medium; the daily per-account variant passes
     * "daily" from getIMAPAccountHeaderTask.
     */
    public static void sendIMAPSyncDays(Context context, final int syncDays) {
        try {
            new SendEventHelper(context, "sendIMAPSyncDays", "switch_sendIMAPSyncDays",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackImapSyncDays(context, tracker, getSendTypeName(SendType.Manual), syncDays);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * type is sent unchanged as the label. The same event keys are also used by the daily
     * compose-action counters in sendComposeActions.
     */
    public static void sendComposeMailType(Context context, final String type) {
        try {
            new SendEventHelper(context, "sendComposeMailType", "switch_sendComposeMailType",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackComposeMail(context, tracker, type);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * The package name is sent unchanged as the label of an error-report event.
     */
    public static void sendCantPickAttachmentPackageName(Context context, final String packageName) {
        try {
            new SendEventHelper(context, "sendCantPickAttachmentPackageName", "switch_sendCantPickAttachmentPackageName",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackCantPickAttachment(context, tracker, packageName);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Only the account id is captured; the flags are read when the callback runs, so they reflect
     * the account row at that moment rather than at call time.
     */
    public static void sendPageNotResponding(Context context, final long accountId) {
        try {
            new SendEventHelper(context, "sendPageNotResponding", "switch_sendPageNotResponding",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackAccountFlags(context, tracker, accountId);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    private static void trackSearchFilterLength(Context context, TrackerName tracker, int length) {
        String source = "EmailActivity";
        String medium = "SearchMail";
        String campaign = "FilterLength";

        // The length is widened to long and sent as the event value, with fixed label text.
        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, (long) length);
    }

    /**
     * The medium is whatever text the caller gives, "manual" or "daily", and the label is the
     * mapped sync-days text.
     */
    private static void trackImapSyncDays(Context context, TrackerName tracker, String type, int syncDays) {
        String source = "IMAP sync days";
        String medium = type;
        String campaign = formatSyncDays(syncDays);

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * The compose type string becomes the label unchanged, with value 0.
     */
    private static void trackComposeMail(Context context, TrackerName tracker, String type) {
        String source = "MessageCompose";
        String medium = "ComposeMail";

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, type, Long.valueOf(0));
    }

    private static void trackCantPickAttachment(Context context, TrackerName tracker, String packageName) {
        String source = "Error Report";
        String medium = "User cannot pick attachment";

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, packageName, Long.valueOf(0));
    }

    /**
     * Only the exact string "eas" maps to "EAS". For example, "imap" and "pop3" both become
     * "IMAP", and syncDays 3 gives the label "1 Week".
     */
    private static void trackTapToSetMoreSyncDays(Context context, TrackerName tracker, String accountType, int syncDays) {
        String source = "Tap to set more sync days";
        String medium = accountType.equals("eas") ? "EAS" : "IMAP";
        String campaign = formatSyncDays(syncDays);

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * Called per account only from the daily truncation task; e.g. size 2 with SendType.Daily
     * gives medium "daily" and label "mobile_5 KB".
     */
    private static void trackMobileTruncation(Context context, TrackerName tracker, SendType sendType, int truncationSize) {
        String source = "TruncationMainSize";
        String medium = getSendTypeName(sendType);
        String campaign = "mobile_" + formatTruncationSize(truncationSize);

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * For example, size 8 gives "Wi-Fi_All", and an unmapped size such as 0 gives "Wi-Fi_Default".
     */
    static void trackWifiTruncation(Context context, TrackerName tracker, SendType sendType, int truncationSize) {
        String source = "TruncationMainSize";
        String medium = getSendTypeName(sendType);
        String campaign = "Wi-Fi_" + formatTruncationSize(truncationSize);

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * Public and self-contained with its own try, because sendEASSyncDays calls it directly for
     * each account. For example, syncDays 4 gives the label "email_2 Weeks".
     */
    public static void trackSyncDays(Context context, TrackerName tracker, SendType sendType, int syncDays) {
        try {
            String source = "Sync days";
            String medium = getSendTypeName(sendType);
            String campaign = "email_" + formatSyncDays(syncDays);

            TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * The campaign starts empty but is always replaced by one of the two texts, since firstTime is
     * either true or false once unboxed.
     */
    private static void trackRateUs(Context context, TrackerName tracker, Boolean firstTime) {
        String source = "Rate us";
        String medium = "Rate us";
        String campaign = "";
        if (firstTime) {
              campaign = "First time click";
        }
        else {
            campaign = "Not first time click";
        }

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));

    }

    /**
     * The value carries the current VIP count from VIPManager, and the label tells whether VIP
     * notification filtering is on.
     */
    static void trackVipSetting(Context context, TrackerName tracker) {
        String medium = "Genernal settings";
        String source = "Always notify from VIP";
        String campaign = Preferences.getInstance(context).isVipNotificationFilterEnabled() ? "Enabled" : "Disabled";

        // The arguments are passed in the order medium, source, so "Genernal settings" takes the
        // first text position and "Always notify from VIP" the second.
        TrackerManager.trackEventWithLabel(tracker, context, medium, source, campaign, Long.valueOf(VIPManager.getInstance().getVipCount()));
    }

    /**
     * When firstClick is true the enable flag is ignored and fixed texts are sent; only the false
     * path reports "Checked" or "Not checked".
     */
    private static void trackSyncEmailOption(Context context, TrackerName tracker, Boolean enable, Boolean firstClick) {
        String source = "Sync email option";
        String medium;
        String campaign;
        if (firstClick) {
            medium = "First click";
            campaign = "First time click sync mail options";
        } else {
            medium = "IMAP & POP3";
            campaign = enable ? "Checked" : "Not checked";
        }

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * Sends the raw stored value of the text_message_font_size preference as the label, with no
     * mapping.
     */
    static void trackFontSize(Context context, TrackerName tracker) {
        String source = "Genernal settings";
        String medium = "Font_size";
        String campaign = Preferences.getInstance(context).getPreferenceString("text_message_font_size");

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * Reports the dark theme flag as "Enabled" or "Disabled".
     */
    static void trackDarkTheme(Context context, TrackerName tracker) {
        String source = "Genernal settings";
        String medium = "Dark Theme";
        String campaign = Preferences.getInstance(context).isApplyDarkThemeFlagEnabled() ? "Enabled" : "Disabled";

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * Uses the same formatSyncDays mapping as the sync-days events, so 7 becomes "6 Months" and an
     * unmapped value becomes "1 Week".
     */
    private static void trackFolderSync(Context context, TrackerName tracker, Integer days) {
        String source = "Folder sync";
        String medium = "DayOfEmailsToDisplayAfterEdited(click to send)";
        String campaign = formatSyncDays(days);

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }

    /**
     * Compares the decimal text of days with fixed strings and with the Eas filter constants, in
     * order, and returns the first match. For example, 0 gives "All", 6 gives "3 Months" and 7
     * gives "6 Months", and any value that matches none falls back to "2 Weeks".
     */
    private static String formatCalendarSyncDays(int days) {
        final String str = String.valueOf(days);
        if (str.equals("0")) {
            return "All";
        } else if (str.equals(Eas.FILTER_2_WEEKS)) {
            return "2 Weeks";
        } else if (str.equals(Eas.FILTER_1_MONTH)) {
            return "1 Month";
        } else if (str.equals("6")) {
            return "3 Months";
        } else if (str.equals("7")) {
            return "6 Months";
        }
        return "2 Weeks";
    }

    /**
     * Maps a sync lookback code to display text. Codes 1 to 7 run from "1 Day" to "6 Months", and
     * 0, -1, -2 and -3 have special texts. Any other value, such as 8 or -4, is reported as "1
     * Week", so it cannot be told apart from code 3.
     */
    private static String formatSyncDays(int days) {
        switch (days) {
            case 1:
                return "1 Day";
            case 2:
                return "3 Days";
            case 3:
                return "1 Week";
            case 4:
                return "2 Weeks";
            case 5:
                return "1 Month";
            case 6:
                return "3 Months";
            case 7:
                return "6 Months";
            case -3:
                return "All";
            case -1:
                return "User";
            case 0:
                return "Unknown";
            case -2:
                return "Auto";
            default:
                return "1 Week";
        }
    }

    /**
     * Maps codes 1 to 8 to fixed texts, from "Headers only" through the size steps to "All". For
     * example, 4 gives "20 KB", and 0, 9 or a negative code all give "Default".
     */
    private static String formatTruncationSize(int size) {
        switch (size) {
            case 1:
                return "Headers only";
            case 2:
                return "5 KB";
            case 3:
                return "10 KB";
            case 4:
                return "20 KB";
            case 5:
                return "50 KB";
            case 6:
                return "100 KB";
            case 7:
                return "200 KB";
            case 8:
                return "All";
            default:
                return "Default";
        }
    }

    /**
     * A null sendType throws NullPointerException at the switch, as any switch on a null enum
     * does. The trailing return is reached only if a constant is added to SendType without a case
     * here.
     */
    static String getSendTypeName(SendType sendType) {
        switch (sendType) {
            case Daily:
                return "daily";
            case Manual:
                return "manual";
        }
        return "daily";
    }

    /**
     * Single-event wrapper. The base task is started with the context and the two keys, and when
     * it finishes, dispatch runs the callback with whatever TrackerName it produced. A null
     * tracker means no event is built. Each instance can be started only once, as AsyncTask allows
     * only one execute per object.
     */
    static class SendEventHelper extends GetTrackerIdAsyncTask {
        String eventKey = null;
        String switchKey = null;
        /**
         * Holds the caller's context weakly, so a pending task does not keep it reachable. If it
         * has been collected, the task is either never started or ends without calling back.
         */
        private WeakReference contextRef = null;
        private SendEventHelperCallBackInterface callback = null;

        public SendEventHelper(Context context, String eventKey, String switchKey,
                SendEventHelperCallBackInterface callback) {
            contextRef = new WeakReference(context);
            this.eventKey = eventKey;
            this.switchKey = switchKey;
            this.callback = callback;
        }

        /**
         * All three checks must pass before the callback is invoked: the context must still be
         * reachable, the task must have produced a tracker, and a callback must be set.
         */
        protected void dispatch(TrackerName tracker) {
            Context context = (Context) contextRef.get();
            if (context != null && tracker != null && callback != null) {
                callback.invoke(context, tracker);
            }
        }

        /**
         * AsyncTask delivers onPostExecute on the main thread, so callbacks build and send their
         * events there; the untyped result is cast to TrackerName.
         */
        @Override
        protected void onPostExecute(Object result) {
            dispatch((TrackerName) result);
        }

        /**
         * Does not start the task when the context is already gone. execute also requires the main
         * thread by AsyncTask's rules, so callers must start helpers from there.
         */
        public void startTask() {
            Context context = (Context) contextRef.get();
            if (context != null) {
                super.execute(context, eventKey, switchKey);
            }
        }
    }

    public interface SendEventHelperCallBackInterface {
        public void invoke(Context context, TrackerName tracker);
    }

    /**
     * Counter-based wrapper. Once the base task yields a tracker, it is stored and onSend runs.
     * The callback then calls sendCount for each preference key, and those calls reuse the stored
     * tracker and the weakly held context.
     */
    static class Sender extends GetTrackerIdAsyncTask {

        private String eventKey;
        private String switchKey;

        private WeakReference contextRef = null;
        private SenderCallBackInterface callback = null;
        /**
         * Stays null until onTracker receives a non-null result; sendCount and the watch-launch
         * callback check it before sending.
         */
        private TrackerName tracker = null;

        public Sender(Context context, String eventKey, String switchKey) {

            contextRef = new WeakReference(context);
            this.eventKey = eventKey;
            this.switchKey = switchKey;
        }

        /**
         * Must be called before startTask. onTracker ignores the result when no callback is set,
         * and in that case the tracker is not stored either.
         */
        private void setCallback(SenderCallBackInterface callback) {
            this.callback = callback;
        }

        // Reports the stored count under the given key (label is count / 10) and resets it.
        final void sendCount(String source, String medium, String preferenceKey) {
            Context context = (Context) contextRef.get();
            if (context != null) {
                // A missing key reads as 0, so counters that were never incremented send nothing.
                int count = Preferences.getInstance(context).getInt(preferenceKey, 0);
                // A zero count is skipped, so a reset counter produces no event until it is
                // incremented again.
                if (count != 0 && getTracker() != null) {
                    // Integer division gives a coarse bucket for the label, while the exact count
                    // goes into the value. For example, 37 gives label "3" with value 37, and 9
                    // gives label "0" with value 9.
                    int labelNumber = (count / 10);
                    EmailLog.d("GA", "send action: " + medium);
                    EmailLog.d("GA", "send label: " + String.valueOf(labelNumber));
                    TrackerManager.trackEventWithLabel(getTracker(), context, source, medium, String.valueOf(labelNumber), (long) count);
                    // The counter is reset only after the event has been handed to TrackerManager,
                    // so the next report counts from zero.
                    Preferences.getInstance(context).putInt2(preferenceKey, 0);
                }
            }
        }

        /**
         * Like SendEventHelper.startTask, this is skipped when the context has already been
         * collected.
         */
        final void startTask() {
            Context context = (Context) contextRef.get();
            if (context != null) {
                super.execute(context, eventKey, switchKey);
            }
        }

        final TrackerName getTracker() {
            return tracker;
        }

        /**
         * The tracker is stored before onSend runs, because the callback reads it back through
         * getTracker inside sendCount. A null tracker or a missing callback leaves the field null
         * and sends nothing.
         */
        protected void onTracker(TrackerName tracker) {
            if (callback != null && tracker != null) {
                this.tracker = tracker;
                callback.onSend();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onTracker((TrackerName) result);
        }
    }

    public interface SenderCallBackInterface {
        public void onSend();
    }


    /**
     * Entry point for scheduled reports. The daily batch is sent at most once per local calendar
     * day, and the weekly report at most once per seven days. The last-sent times are stored in
     * Preferences right after each batch has been started.
     */
    public static void sendPeriodicReports(Context context) {
        long lastSentInMillis = Preferences.getInstance(context).getLastDailyUseReportSent();
        Time current_time = new Time();
        current_time.setToNow();
        long unixTime = current_time.toMillis(false);
        try {
            // The batch is sent only when the stored time is earlier than now and falls on a
            // different local day. A fresh install, where the stored time is 0, sends immediately,
            // and a stored time later today, or one ahead of the clock, suppresses it.
            if (lastSentInMillis < unixTime && !DateUtils.isToday(lastSentInMillis)) {
                EmailLog.d(EmailActivity.class.getName(), "Sending today's daily use report");
                sendDailyReport(context);
                // Stores the time at which the batch was started, not when its tasks finish, so a
                // batch whose tasks never run is not retried that day.
                Preferences.getInstance(context).setLastDailyUseReportSent(unixTime);
            }
            // 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, which fits in an int, so the product does
            // not overflow before the long comparison.
            if (unixTime - Preferences.getInstance(context).getSentEveryWeek() > 1000 * 60 * 60 * 24 * 7) {
                EmailLog.d(EmailActivity.class.getName(), "Sending weekly report");
                sendWeeklyReport(context);
                Preferences.getInstance(context).setSentEveryWeek(unixTime);
            }
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * The debug logging preference doubles as the switch that makes handleException rethrow
     * instead of only logging.
     */
    private static boolean shouldReportErrors(Context context) {
        return Preferences.getInstance(context).isDebugLoggingEnabled();
    }

    /**
     * Starts every daily report as its own async task, in the order listed. None waits for
     * another, and each resolves its tracker separately, so any one of them can be dropped without
     * affecting the rest.
     */
    private static void sendDailyReport(Context context) {
        EmailLog.d("GA", "send daily report");

        // Called for its side effect of setting appContext, so that later sendStaticHostAuthInfo
        // calls have a context.
        getInstance(context);
        sendEASSyncDaysTask(context);
        sendTruncationSizeTask(context);
        sendFolderSync(context);
        sendDau(context);
        sendTestDau(context);
        sendAlwaysNotifyVip(context);
        sendFontSizeForComposing(context);
        sendIMAPPOP3Accounts(context);
        sendIMAPAccounts(context);
        sendDarkThemeSetting(context);
        sendFolderFilter(context);
        sendSetInboxAsDefault(context);
        sendSortBy(context);
        sendViewMode(context);
        sendActionTimes(context);
        // The arguments are source, medium, preference counter key, event key and switch key. For
        // example, this sends the "badgeIcon" counter under "Mail view" and "Badge icon", and then
        // resets it.
        sendWithSenderCallback(context, "Mail view", "Badge icon", "Badge icon", "badgeIcon", "switch_badgeIcon");
        sendWithSenderCallback(context, "Mail view", "Folder Message", "Folder Message", "folderMessage", "switch_folderMessage");
        sendWithSenderCallback(context, "Menu options", "Select all", "SelectAll", "selectAll", "switch_selectAll");
        sendWithSenderCallback(context, "Menu options", "Meeting invitation", "MeetingInvitation", "meetingInvitation", "switch_meetingInvitation");
        sendWithSenderCallback(context, "Menu options", "Sync options", "SyncOptions", "syncOption", "switch_syncOption");
        sendWithSenderCallback(context, "Menu options", "Settings", "Settings", "settings", "switch_settings");
        sendWithSenderCallback(context, "Menu options", "Feedback & Help", "FeedbackAndHelp", "feedback", "switch_feedback");
        sendWithSenderCallback(context, "Menu options", "Bug report", "Bug report", "bugReport", "switch_bugReport");
        sendWithSenderCallback(context, "Menu options", "Refresh_button", "Refresh_button", "buttonToRefresh", "switch_buttonToRefresh");
        sendWithSenderCallback(context, "Menu options", "Refresh_slide", "Refresh_slide", "slideToRefresh", "switch_slideToRefresh");
        sendWithSenderCallback(context, "Menu options", "messageview_move", "messageview_move", "messageViewMove", "switch_messageViewMove");
        sendWithSenderCallback(context, "Menu options", "messageview_delete", "messageview_delete", "messageViewDelete", "switch_messageViewDelete");
        sendWithSenderCallback(context, "Menu options", "messageview_markasread", "messageview_markasread", "messageViewMarkAsRead", "switch_messageViewMarkAsRead");
        sendWithSenderCallback(context, "Menu options", "messageview_markasunread", "messageview_markasunread", "messageViewMarkAsUnread", "switch_messageViewMarkAsUnread");
        sendWithSenderCallback(context, "Menu options", "messageview_later", "messageview_later", "messageViewLater", "switch_messageViewLater");
        sendWithSenderCallback(context, "Menu options", "messageview_chat", "messageview_chat", "messageViewChat", "switch_messageViewChat");
        sendWithSenderCallback(context, "Menu options", "messageview_refresh", "messageview_refresh", "messageViewRefresh", "switch_messageViewRefresh");
        sendLongPressMailOptions(context);
        sendEmptyTrashMenu(context);
        sendEmptyTrashConfirm(context);
        sendGoogleAccountFromNoti(context);
        sendWatchActions(context);
        sendWatchLaunch(context);
        sendComposeActions(context);
    }

    /**
     * Currently only ensures appContext is set; no event is sent on the weekly path.
     */
    private static void sendWeeklyReport(Context context) {
        EmailLog.d("GA", "send weekly report");

        getInstance(context);

    }

    /**
     * One Sender reports twelve long-press counters under a single source. Each counter's
     * preference key equals its medium text, so the keys must stay in step with where they are
     * incremented.
     */
    private static void sendLongPressMailOptions(Context context) {
        final Sender sender = new Sender(context, "longPressMailOptions", "switch_longPressMailOptions");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                // The captured context is the method parameter. sendCount separately checks
                // whether the weakly held context is still reachable.
                if (context != null) {
                    String source = "Long press mail";

                    sender.sendCount(source, "longpress_reply", "longpress_reply");
                    sender.sendCount(source, "longpress_replyall", "longpress_replyall");
                    sender.sendCount(source, "longpress_forward", "longpress_forward");
                    sender.sendCount(source, "longpress_delete", "longpress_delete");
                    sender.sendCount(source, "longpress_move", "longpress_move");
                    sender.sendCount(source, "longpress_markasread", "longpress_markasread");
                    sender.sendCount(source, "longpress_markasunread", "longpress_markasunread");
                    sender.sendCount(source, "longpress_addflag", "longpress_addflag");
                    sender.sendCount(source, "longpress_removeflag", "longpress_removeflag");
                    sender.sendCount(source, "longpress_findsneder", "longpress_findsneder");
                    sender.sendCount(source, "longpress_readlater", "longpress_readlater");
                    sender.sendCount(source, "longpress_nextunread", "longpress_nextunread");
                }
            }
        });
        sender.startTask();
    }
    
    /**
     * Reports whether inbox plus sent is the default view as "Checked" or "Unchecked".
     */
    private static void sendSetInboxAsDefault(Context context) {
        try {
            new SendEventHelper(context, "setInboxAsDefault", "switch_setInboxAsDefault",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackInboxSentDefault(context, tracker);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Reads the preference when the callback runs, so the reported state is the one at send time.
     */
    static void trackInboxSentDefault(Context context, TrackerName tracker) {
        String source = "Set inbox + sent as default";
        String medium = "Set inbox + sent as default";
        String campaign = Preferences.getInstance(context).isDefaultInboxSent() ? "Checked" : "Unchecked";

        TrackerManager.trackEventWithLabel(tracker, context, source, medium, campaign, Long.valueOf(0));
    }
    
    /**
     * Two stages: the helper first resolves the tracker, and its callback then starts a
     * sendEASSyncDays account scan that reuses that tracker for every account it reports. This
     * method has no try block, so a failure while starting propagates to sendDailyReport.
     */
    private static void sendEASSyncDaysTask(Context context) {
        new SendEventHelper(context, "sendEASSyncDays", "switch_sendEASSyncDays",
                new SendEventHelperCallBackInterface() {
                    @Override
                    public void invoke(Context context, TrackerName tracker) {
                        (new sendEASSyncDays(context, tracker)).execute();
                    }
                }).startTask();
    }
    
    /**
     * Same two-stage pattern as sendEASSyncDaysTask, but the per-account reports are the mobile
     * and Wi-Fi truncation sizes.
     */
    private static void sendTruncationSizeTask(Context context) {
        try {
            new SendEventHelper(context, "sendTruncationSize", "switch_sendTruncationSize",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            (new sendTruncationSize(context, tracker)).execute();
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Sends the one-off activation event through its own event and switch keys.
     */
    public static void sendActiveAppEvent(Context context) {
        try {
            new SendEventHelper(context, "sendActiveAppEvent", "switch_sendActiveAppEvent",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            trackActivateApp(context, tracker);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Daily active use marker, sent as part of the daily batch; see trackDailyUse for the label.
     */
    private static void sendDau(Context context) {
        new SendEventHelper(context, "sendDAU", "switch_sendDAU",
                new SendEventHelperCallBackInterface() {
                    @Override
                    public void invoke(Context context, TrackerName tracker) {
                        trackDailyUse(context, tracker);
                    }
                }).startTask();
    }

    /**
     * Parallel test series of the daily use event, with its own keys.
     */
    private static void sendTestDau(Context context) {
        new SendEventHelper(context, "sendTestDAU", "switch_sendTestDAU",
                new SendEventHelperCallBackInterface() {
                    @Override
                    public void invoke(Context context, TrackerName tracker) {
                        trackTestDailyUse(context, tracker);
                    }
            }).startTask();
    }
    
    /**
     * Reports the VIP notification setting together with the current VIP count.
     */
    private static void sendAlwaysNotifyVip(Context context) {
        new SendEventHelper(context, "always_notify_VIP", "switch_always_notify_VIP",
                new SendEventHelperCallBackInterface() {
                    @Override
                    public void invoke(Context context, TrackerName tracker) {
                        trackVipSetting(context, tracker);
                    }
                }).startTask();
    }
    
    /**
     * Reports the stored compose font size preference.
     */
    private static void sendFontSizeForComposing(Context context) {
        new SendEventHelper(context, "fontSizeForComposingMail", "switch_fontSizeForComposingMail",
                new SendEventHelperCallBackInterface() {
                    @Override
                    public void invoke(Context context, TrackerName tracker) {
                        trackFontSize(context, tracker);
                    }
                }).startTask();
    }
    
    /**
     * Starts the account scan that reports the automatic sync option for each account whose
     * receive protocol is not "eas".
     */
    private static void sendIMAPPOP3Accounts(Context context) {
        (new getIMAPPOP3AccountHeaderTask(context)).execute();
    }
    
    /**
     * Reuses the base class's background id query, and does its per-account work on the main
     * thread in onPostExecute.
     */
    static class getIMAPPOP3AccountHeaderTask extends getAccountHeaderTask {
        /**
         * The base class's contextRef is private, so the subclass keeps its own weak reference to
         * read the context after loading.
         */
        private WeakReference contextRef;
        public getIMAPPOP3AccountHeaderTask(Context context) {
            super(context);
            contextRef = new WeakReference(context);
        }

        @Override
        protected void onPostExecute(PreferenceActivity.Header[] result) {
            onImapPop3HeadersLoaded(result);
        }

        /**
         * For each account id, loads the account and its receiving auth. Accounts not using "eas"
         * get a sync-option event carrying whether automatic sync is on.
         */
        protected void onImapPop3HeadersLoaded(PreferenceActivity.Header[] result) {
            Context context = (Context) contextRef.get();
            if (result == null || context == null) {
                return;
            }

            for (PreferenceActivity.Header header : result) {
                final Account account = Account.restoreAccountWithId(context, header.id);
                if (account == null) {
                    return;
                }
                account.mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeyRecv);
                if (account.mHostAuthRecv == null) {
                    return;
                }
                String accountType = null;
                // Only "eas" is excluded, so imap and pop3 accounts, along with any other
                // protocol, are reported.
                if (!account.mHostAuthRecv.mProtocol.equals("eas")) {
                    accountType = "com.teltario.email";
                }

                if (accountType != null) {
                    final ContentResolver cr = context.getContentResolver();
                    // A platform Account is built from the email address and this code's account
                    // type string. getSyncAutomatically then reads the user's auto-sync switch for
                    // that account and the given provider authority.
                    final android.accounts.Account acct = new android.accounts.Account(account.mEmailAddress,
                            "com.teltario.email");
                    // The value is read here, before the helper is created, and captured as final,
                    // so the event reports the state at scan time.
                    final boolean syncEmailOption = ContentResolver.getSyncAutomatically(acct, "com.teltario.email.provider");
                    if (accountType == "com.teltario.email") {
                        new SendEventHelper(context, "syncMailOption", "switch_syncMailOption",
                                new SendEventHelperCallBackInterface() {
                                    @Override
                                    public void invoke(Context context, TrackerName tracker) {
                                        // firstClick false makes trackSyncEmailOption use the
                                        // "IMAP & POP3" medium with "Checked" or "Not checked".
                                        trackSyncEmailOption(context, tracker, syncEmailOption, false);
                                    }
                                }).startTask();
                    }
                }
            }
        }
    }

    /**
     * Starts the account scan that reports the sync lookback of each account whose receive
     * protocol is exactly "imap".
     */
    private static void sendIMAPAccounts(Context context) {
        (new getIMAPAccountHeaderTask(context)).execute();
    }
    
    /**
     * Same loading pattern as getIMAPPOP3AccountHeaderTask; only the protocol filter and the event
     * differ.
     */
    static class getIMAPAccountHeaderTask extends getAccountHeaderTask {
        /**
         * The base class's contextRef is private, so the subclass keeps its own weak reference to
         * read the context after loading.
         */
        private WeakReference contextRef;
        public getIMAPAccountHeaderTask(Context context) {
            super(context);
            contextRef = new WeakReference(context);
        }

        @Override
        protected void onPostExecute(PreferenceActivity.Header[] result) {
            onImapHeadersLoaded(result);
        }

        protected void onImapHeadersLoaded(PreferenceActivity.Header[] result) {
            Context context = (Context) contextRef.get();
            if (result == null || context == null) {
                return;
            }
            for (PreferenceActivity.Header header : result) {
                final Account account = Account.restoreAccountWithId(context, header.id);
                if (account == null) {
                    return;
                }
                account.mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeyRecv);
                if (account.mHostAuthRecv == null) {
                    return;
                }
                // Read before the protocol check and captured as final for the callback, which
                // runs after this loop has moved on.
                final int daysToSync = account.getSyncLookback();
                // The match is exact and case-sensitive, so only accounts whose protocol text is
                // "imap" are reported, with the "daily" medium.
                if (account.mHostAuthRecv.mProtocol.equals("imap")) {
                    new SendEventHelper(context, "sendIMAPSyncDays", "switch_sendIMAPSyncDays",
                            new SendEventHelperCallBackInterface() {
                                @Override
                                public void invoke(Context context, TrackerName tracker) {
                                    trackImapSyncDays(context, tracker, getSendTypeName(SendType.Daily), daysToSync);
                                }
                            }).startTask();
                }
            }

        }
    }
    
    /**
     * Reports whether the dark theme flag is on.
     */
    private static void sendDarkThemeSetting(Context context) {
        new SendEventHelper(context, "darktheme", "switch_darktheme",
                new SendEventHelperCallBackInterface() {
                    @Override
                    public void invoke(Context context, TrackerName tracker) {
                        trackDarkTheme(context, tracker);
                    }
                }).startTask();
    }
    
    /**
     * Reports three folder-sync counters and resets each one after it is sent; counters that are
     * zero send nothing.
     */
    private static void sendFolderSync(Context context) {
        final Sender sender = new Sender(context, "folderSync", "switch_folderSync");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "Folder sync";
                    sender.sendCount(source, "folderSettings_checkbox", "folderSettings_checkbox");
                    sender.sendCount(source, "folderToSync_checkbox", "folderToSync_checkbox");
                    sender.sendCount(source, "folderToSync_folder", "folderToSync_folder");
                }
            }
        });
        sender.startTask();
    }
    
    /**
     * The folder view filter counters share one Sender; each filter name serves as both the medium
     * and its preference key.
     */
    private static void sendFolderFilter(Context context) {
        final Sender sender = new Sender(context, "folderFilter", "switch_folderFilter");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "Folder view";
                    sender.sendCount(source, "VIP", "VIP");
                    sender.sendCount(source, "Flagged", "Flagged");
                    sender.sendCount(source, "Important", "Important");
                    sender.sendCount(source, "Invitation", "Invitation");
                    sender.sendCount(source, "Attached", "Attached");
                }
            }
        });
        sender.startTask();
    }
    
    /**
     * The sort-order counters use the same pattern, with "Flagged" also used as a key by the
     * folder filter report above.
     */
    private static void sendSortBy(Context context) {
        final Sender sender = new Sender(context, "setSortBy", "switch_setSortBy");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "Sort by";
                    sender.sendCount(source, "Date(newest)", "Date(newest)");
                    sender.sendCount(source, "Date(oldest)", "Date(oldest)");
                    sender.sendCount(source, "Important(highest)", "Important(highest)");
                    sender.sendCount(source, "Important(lowest)", "Important(lowest)");
                    sender.sendCount(source, "Read/Unread", "Read/Unread");
                    sender.sendCount(source, "Flagged", "Flagged");
                }
            }
        });
        sender.startTask();
    }

    /**
     * Reports how often each view mode was used, including a counter for unknown modes.
     */
    private static void sendViewMode(Context context) {
        final Sender sender = new Sender(context, "setViewMode", "switch_setViewMode");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "View mode";
                    sender.sendCount(source, "Conversation view", "Conversation view");
                    sender.sendCount(source, "Date view", "Date view");
                    sender.sendCount(source, "Sender view", "Sender view");
                    sender.sendCount(source, "Unknown view mode", "Unknown view mode");
                }
            }
        });
        sender.startTask();
    }

    /**
     * Iterates every RecipientAction constant. Each constant's toString text is both the medium
     * and the counter key, so adding a constant adds a report automatically.
     */
    private static void sendActionTimes(Context context) {
        final Sender sender = new Sender(context, "actionTimes", "switch_actionTimes");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "Mail view";
                    for (ChipsActionDialog$RecipientAction action : ChipsActionDialog$RecipientAction.values()) {
                        sender.sendCount(source, action.toString(), action.toString());
                    }
                }
            }
        });
        sender.startTask();
    }
    
    /**
     * Uses the same event and switch keys as sendEmptyTrashConfirm, but runs as a separate task
     * with its own counter key.
     */
    private static void sendEmptyTrashMenu(Context context) {
        final Sender sender = new Sender(context, "emptyTrash", "switch_emptyTrash");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "Empty trash";
                    sender.sendCount(source, "Empty trash menu options",
                            "Empty_trash_menu_options");
                }
            }
        });
        sender.startTask();
    }

    /**
     * A separate Sender from the menu report, so each of the two counters is sent and reset on its
     * own.
     */
    private static void sendEmptyTrashConfirm(Context context) {
        final Sender sender = new Sender(context, "emptyTrash", "switch_emptyTrash");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "Empty trash";
                    sender.sendCount(source, "Empty trash click confirm",
                            "Empty_trash_confirm_empty");
                }
            }
        });
        sender.startTask();
    }

    /**
     * Three counters for deleting from a notification and undoing that delete, reported under one
     * source. Their preference keys differ from their medium texts.
     */
    private static void sendGoogleAccountFromNoti(Context context) {
        final Sender sender = new Sender(context, "addGoogleAccountFromNoti", "switch_addGoogleAccountFromNoti");
        sender.setCallback(new SenderCallBackInterface() {
            @Override
            public void onSend() {
                if (context != null) {
                    String source = "Delete and undo delete mail in the notification";
                    sender.sendCount(source, "Click delete", "notofication_click_delete");
                    sender.sendCount(source, "Click cancel delete", "notification_click_undo");
                    sender.sendCount(source, "Real delete", "notification_realDelete");
                }
            }
        });
        sender.startTask();
    }

    /**
     * Sends one fixed event each time it is called; no counter is involved.
     */
    public static void sendCreateGoogleAccountFromNoti(Context context) {
        try {
            new SendEventHelper(context, "addGoogleAccountFromNoti", "switch_addGoogleAccountFromNoti",
                    new SendEventHelperCallBackInterface() {

                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            String action = "Create account from notification";
                            TrackerManager.trackEventWithLabel(tracker, context,
                                    action, action, "CreateGoogleAccountFromNotification", Long.valueOf(0)
                            );
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }
    
    /**
     * Iterates every WearEmailActionGA constant and sends each constant's counter, using its
     * toString text as both the medium and the key.
     */
    private static void sendWatchActions(Context context) {
        try {
            final Sender sender = new Sender(context, "watch", "switch_watch");
            sender.setCallback(new SenderCallBackInterface() {
                @Override
                public void onSend() {
                    if (context != null) {
                        for (WearEmailControllerService$WearEmailActionGA action : WearEmailControllerService$WearEmailActionGA.values()) {
                            sender.sendCount("wearable_action_times", action.toString(), action.toString());
                        }
                    }
                }
            });
            sender.startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Sends the launch counter with the count both as the label and as the value, unlike
     * sendCount, which divides the label by ten.
     */
    private static void sendWatchLaunch(Context context) {
        try {
            final Sender sender = new Sender(context, "watch", "switch_watch");
            sender.setCallback(new SenderCallBackInterface() {
                @Override
                public void onSend() {
                    if (context != null) {
                        final int launchTimes = Preferences.getInstance(context)
                                .getInt("wearable_lunch_times", 0);
                        // A zero count sends nothing and leaves the preference untouched.
                        if (launchTimes == 0) return;

                        if (sender.getTracker() != null) {
                            TrackerManager.trackEventWithLabel(sender.getTracker(), context,
                                    "wearable_launch_times", "wearable_launch_times",
                                    String.valueOf(launchTimes), (long) launchTimes);
                                // The reset uses the same key that was read above, so the next
                                // report counts only new launches.
                                Preferences.getInstance(context).putInt2
                                    ("wearable_lunch_times", 0);
                        }
                    }
                }
            });
            sender.startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Iterates every ComposeActions constant under one long source text and shares event keys with
     * sendComposeMailType.
     */
    private static void sendComposeActions(Context context) {
        try {
            final Sender sender = new Sender(context, "sendComposeMailType", "switch_sendComposeMailType");
            sender.setCallback(new SenderCallBackInterface() {
                @Override
                public void onSend() {
                    if (context != null) {
                        String source =
                                "Pick recipient to To, Cc, Bcc, Edit recipient to To, Cc, Bcc and Expand Cc Bcc row";
                        for (MessageCompose$ComposeActions action : MessageCompose$ComposeActions.values()) {
                            sender.sendCount(source, action.toString(), action.toString());
                        }
                    }
                }
            });
            sender.startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }
    
    /**
     * Buckets the count in steps of five. For example, 5 gives "level 1", 6 gives "level 2", 15
     * gives "level 3", 20 gives "level 4" and 21 or more gives "level 5". Zero or negative counts
     * fall into level 1.
     */
    private static void trackMailInThreadLevel(Context context, TrackerName tracker, int mailCount) {
        String level = "";
        // Called for its side effect of setting appContext.
        getInstance(context);
        
        if (mailCount < 6) {
            level = "level 1";
        } else if (mailCount < 11) {
            level = "level 2";
        } else if (mailCount < 16) {
            level = "level 3";
        } else if (mailCount < 21) {
            level = "level 4";
        } else {
            level = "level 5";
        }
        
        if (!level.equals("")) {
            TrackerManager.trackEventWithLabel(tracker, context, "Mail view", "Mail in thread", level, Long.valueOf(0));
        }
    }

    /**
     * Sends caller-chosen source, medium and label texts under the shared exception event keys.
     */
    public static void sendExceptionReport(Context context, final String source, final String medium, final String value) {
        try {
            new SendEventHelper(context, "exception", "switch_exception",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            TrackerManager.trackEventWithLabel(tracker, context, source, medium, value, Long.valueOf(0));
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Reads the stored report and clears it before sending, so a later call does not send the same
     * report again. An empty stored report sends nothing.
     */
    public static void sendStoredException(Context context, final String source, final String medium) {
        String logThrowable = Preferences.getInstance(context).getNullPointerReport();
        Preferences.getInstance(context).clearNullPointerReport();
        if (logThrowable.compareTo("") != 0) {
            sendExceptionReport(context, source, medium, logThrowable);
        }
    }

    /**
     * Generic single-counter report: one Sender, one preference key, reset after sending when it
     * is non-zero.
     */
    private static void sendWithSenderCallback(final Context context, final String source, final String medium,
            final String countKey, final String eventKey, final String switchKey) {
        final Sender sender = new Sender(context, eventKey, switchKey);
        sender.setCallback(new SenderCallBackInterface() {

            @Override
            public void onSend() {
                if (context != null) {
                    sender.sendCount(source, medium, countKey);
                }
            }
        });
        sender.startTask();
    }

    /**
     * Unlike the other exception senders, this one passes the Throwable itself to
     * TrackerManager.trackException along with the previous screen name and the done flag.
     */
    public static void sendThrowableReport(Context context, final String previousScreen,
            final Throwable throwable, final boolean done) {
        try {
            new SendEventHelper(context, "exception", "switch_exception",
                    new SendEventHelperCallBackInterface() {
                        @Override
                        public void invoke(Context context, TrackerName tracker) {
                            TrackerManager.trackException(tracker, context, previousScreen,
                                    throwable, done);
                        }
                    }).startTask();
        } catch (Exception ex) {
            handleException(context, ex);
        }
    }

    /**
     * Base for the account scans. doInBackground builds one Header per row of the account table
     * with only its id set, and subclasses override onPostExecute to report per account.
     */
    static class getAccountHeaderTask extends AsyncTask<Void, Void, PreferenceActivity.Header[]> {
        private WeakReference contextRef;
        public getAccountHeaderTask(Context context) {
            contextRef = new WeakReference(context);
        }

        @Override
        protected PreferenceActivity.Header[] doInBackground(Void... params) {
            return loadAccountHeaders(params);
        }

        /**
         * Returns null when the context has been collected, and every subclass checks for that
         * result before reporting.
         */
        protected PreferenceActivity.Header[] loadAccountHeaders(Void ... params) {
            if ((Context) contextRef.get() == null) {
                return null;
            }
            Cursor c = ((Context) contextRef.get()).getContentResolver().query(Account.CONTENT_URI, Account.ID_PROJECTION,
                    null, null, null);
            PreferenceActivity.Header[] result = null;
            try {
                // The array is sized from the cursor count, so every slot is filled as the loop
                // walks the rows once; an empty table yields an empty array.
                result = new PreferenceActivity.Header[c.getCount()];
                if (c.moveToFirst()) {
                    int i = 0;
                    do {
                        // Column 0 is used because the query asks for Account.ID_PROJECTION.
                        long id = c.getLong(0);
                        PreferenceActivity.Header header = new PreferenceActivity.Header();
                        header.id = id;
                        result[i++] = header;
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return result;
        }
    }

    /**
     * Reports, for every account regardless of protocol, the email and calendar sync lookback
     * under the "daily" medium. It uses the tracker passed in when the task was created.
     */
    static class sendEASSyncDays extends getAccountHeaderTask {
        /**
         * The base class's contextRef is private, so the subclass keeps its own weak reference to
         * read the context after loading.
         */
        private WeakReference contextRef;
        TrackerName tracker;
        public sendEASSyncDays(Context context, TrackerName tracker) {
            super(context);
            contextRef = new WeakReference(context);
            this.tracker = tracker;
        }

        @Override
        protected void onPostExecute(PreferenceActivity.Header[] result) {
            onEasHeadersLoaded(result);
        }

        protected void onEasHeadersLoaded(PreferenceActivity.Header[] result) {
            Context context = (Context) contextRef.get();
            if (result == null || context == null) {
                return;
            }
            for (PreferenceActivity.Header header : result) {
                final Account account = Account.restoreAccountWithId(context, header.id);
                if (account == null) {
                    return;
                }

                final int daysToSync = account.getSyncLookback();
                final int daysToSyncCal = account.getCalendarSyncLookback();
                TrackerName tracker = this.tracker;
                // Both sends go through the application context and the same tracker, each with
                // its own try, so a failure on one does not stop the other.
                EventSender.trackSyncDays(context.getApplicationContext(), tracker, 
                        EventSender.SendType.Daily, daysToSync);
                sendCalendarSyncDays(context.getApplicationContext(), tracker, 
                        EventSender.SendType.Daily, daysToSyncCal);
            }
        }
    }

    /**
     * Reports, for every account, the mobile and Wi-Fi truncation sizes under the "daily" medium,
     * using the tracker that was resolved before the scan.
     */
    static class sendTruncationSize extends getAccountHeaderTask {
        /**
         * The base class's contextRef is private, so the subclass keeps its own weak reference to
         * read the context after loading.
         */
        private WeakReference contextRef;
        TrackerName tracker;
        public sendTruncationSize(Context context, TrackerName tracker) {
            super(context);
            contextRef = new WeakReference(context);
            this.tracker = tracker;
        }

        @Override
        protected void onPostExecute(PreferenceActivity.Header[] result) {
            onTruncationHeadersLoaded(result);
        }

        protected void onTruncationHeadersLoaded(PreferenceActivity.Header[] result) {
            Context context = (Context) contextRef.get();
            if (context == null) {
                return;
            }

            for (PreferenceActivity.Header header : result) {
                final Account account = Account.restoreAccountWithId(context, header.id);
                if (account == null) {
                    // An account that can no longer be loaded is skipped, and the remaining
                    // accounts are still reported.
                    continue;
                }

                final int mobileTruncationSize = account.getMobileTruncationSize();
                final int wifiTruncationSize = account.getWifiTruncationSize();
                trackMobileTruncation(context, tracker, SendType.Daily, mobileTruncationSize);
                trackWifiTruncation(context, tracker, SendType.Daily, wifiTruncationSize);
            }
        }
    }
    
    /**
     * Lazily creates the single instance, whose constructor sets appContext. The returned object
     * carries no state of its own.
     */
    public static EventSender getInstance(Context context) {
        if (instance == null) {
            instance = new EventSender(context);
        }
        return instance;
    }

    /**
     * Uses the application context and an empty detail, which sends the success events of
     * trackHostAuthResult.
     */
    private static void reportHostAuth(Context context, HostAuth auth) {
        sendHostAuthInfo(context.getApplicationContext(), auth, "");
    }

    /**
     * With an empty detail it sends three success events: protocol, address and port. Any other
     * detail sends one failure event with the label port$detail.
     */
    private static void trackHostAuthResult(Context context, TrackerName tracker, HostAuth auth, String detail) {
        // Nothing is sent for a null auth or detail, or when both the address and the protocol are
        // unknown.
        if (auth == null || (auth.mAddress == null && auth.mProtocol == null) || detail == null) {
            return;
        }
        final String source = "Create_Account";
        // Locale.ENGLISH keeps the upper-casing independent of the device locale; for example,
        // "imap" always becomes "IMAP".
        String account_protocol = auth.mProtocol == null ? "Unknown" : auth.mProtocol.toUpperCase(Locale.ENGLISH);
        String server_address, server_port;
        // Without an address, the port is not looked up, and both fields are reported as
        // "Unknown".
        if (auth.mAddress == null) {
            server_address = "Unknown";
            server_port = "Unknown";
        } else {
            server_address = auth.mAddress;
            server_port = HostAuth.getServerPort(auth);
        }
        // An empty detail means success here. The address and the port each go out as a separate
        // label under the same "Protocol" medium.
        if (detail.compareTo("") == 0) {
            EmailLog.d("AsusEmail", "report correct hostauth");
            TrackerManager.trackEventWithLabel(tracker, context, source, "Protocol", account_protocol, Long.valueOf(0));
            TrackerManager.trackEventWithLabel(tracker, context, source, "Protocol", server_address, Long.valueOf(0));
            TrackerManager.trackEventWithLabel(tracker, context, source, "Protocol", server_port, Long.valueOf(0));
        } else {
            // For example, port "993" with detail "timeout" gives the label "993$timeout".
            String output = server_port + "$" + detail;
            EmailLog.d("AsusEmail", "report error hostauth");
            TrackerManager.trackEventWithLabel(tracker, context, "Create_Account_Fail", "Protocol", output, Long.valueOf(0));
        }
    }

    /**
     * Despite the parameter names, host is any detail text and e any number. For example, "abc"
     * with 5 gives the label "abc:5".
     */
    private static void trackTransportHostAuthError(Context context, TrackerName tracker, String host, int e) {
        final String source = "Create_Account_Fail";
        String output = host + ":" + String.valueOf(e);
        EmailLog.d("AsusEmail", "report error hostauth in transport layer");
        TrackerManager.trackEventWithLabel(tracker, context, source, "Protocol", output, Long.valueOf(0));
    }

    /**
     * The parameter type is the nested IllegalStateException enum, not
     * java.lang.IllegalStateException; the nested name takes precedence inside this class. The
     * constant's name is sent as the medium and className as the label.
     */
    public static void sendIllegalStateException(Context context, final IllegalStateException eventStr, final String className) {
            try {
                new SendEventHelper(context, "exception", "switch_exception", new SendEventHelperCallBackInterface() {
                    @Override
                        public void invoke(Context context, TrackerName tracker) {
                        TrackerManager.trackEventWithLabel(tracker, context, "CursorWindowIllegalStateException", eventStr.toString(), className, Long.valueOf(0));
                        }
                }).startTask();
            } catch (Exception ex) {
                handleException(context, ex);
            }
    }

    /**
     * Names the places that report cursor-window failures; the constant's toString text becomes
     * the event medium.
     */
    public enum IllegalStateException {
        GROUPMESSAGE_ADAPTER,
        NOTIFICATION_CONTROLLER
    }

    /**
     * With debug logging on, it prints the stack trace and rethrows as an unchecked exception that
     * keeps only the message, not the cause. Otherwise it only logs the message under the GA tag.
     */
    private static void handleException(Context context, Exception ex) {
        if (shouldReportErrors(context)) {
            ex.printStackTrace();
            // The rethrow escapes the caller's catch block, so with debug logging on a failed send
            // propagates out of the public method.
            throw new RuntimeException(ex.getMessage());
        } else {
            EmailLog.d("GA", ex.getMessage());
        }
    }
}
