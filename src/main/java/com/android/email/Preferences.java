package com.android.email;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.email.chips.ChipsActionDialog$RecipientAction;
import com.android.email.utils.ThemeUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.Utility;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Global preferences are stored in a private shared preference file.
 */
public class Preferences {

    private static final String EXCHANGE_LOG_KEY = "enableExchangeLogging";
    private static final String NULL_POINTER_EXCEPTION_REPORT = "Email_Content_NullPointException";

    private static Preferences sPreferences;
    private final SharedPreferences mSharedPreferences;

    final String nullPointerReportKey = NULL_POINTER_EXCEPTION_REPORT;

    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE);
    }

    /**
     * 1 matches the "Date view" mode in setGroupingDisplay and 0 matches "Conversation view". It
     * is fixed when the class loads.
     */
    private static final int defaultGroupingDisplay =
            Utility.useDateViewByDefault() ? 1 : 0;

    /**
     * Get or create the Preferences instance.
     * @return the preferences for this app.
     */
    public synchronized static Preferences getInstance(Context context) {
        // The context is only used on the first call. Later calls return the existing instance
        // whatever context they pass.
        if (sPreferences == null) {
            sPreferences = new Preferences(context);
        }
        return sPreferences;
    }

    /** Obtain the shared preferences of this app. */
    public static SharedPreferences getSharedPreferences(Context context) {
        // This file is shared with every accessor in this class, so writes made through it can
        // overwrite keys used here.
        return getInstance(context).mSharedPreferences;
    }

    private static final String ACCOUNT_UUIDS_KEY = "accountUuids";
    public static String getAccountUuids(Context context) {
        // Returns null when no value has been stored.
        return getInstance(context).mSharedPreferences.getString(ACCOUNT_UUIDS_KEY, null);
    }

    public static void clearAccountUuids(Context context) {
        getInstance(context).mSharedPreferences.edit().remove(ACCOUNT_UUIDS_KEY).apply();
    }

    public boolean isDebugLoggingEnabled() {
        return mSharedPreferences.getBoolean("enableDebugLogging", false);
    }

    public void setDebugLogging(boolean nv) {
        mSharedPreferences.edit().putBoolean("enableDebugLogging", nv).apply();
    }

    public boolean isExchangeLoggingEnabled() {
        return mSharedPreferences.getBoolean(EXCHANGE_LOG_KEY, false);
    }

    public void setExchangeLogging(boolean nv) {
        mSharedPreferences.edit().putBoolean(EXCHANGE_LOG_KEY, nv).apply();
    }

    public boolean isExchangeFileLoggingEnabled() {
        return mSharedPreferences.getBoolean("enableExchangeFileLogging", false);
    }

    public void setExchangeFileLogging(boolean nv) {
        mSharedPreferences.edit().putBoolean("enableExchangeFileLogging", nv).apply();
    }

    public boolean isInhibitGraphicsAcceleration() {
        return mSharedPreferences.getBoolean("inhibitGraphicsAcceleration", false);
    }

    public void setInhibitGraphicsAcceleration(boolean nv) {
        mSharedPreferences.edit().putBoolean("inhibitGraphicsAcceleration", nv).apply();
    }

    public boolean isForceOneMinuteRefresh() {
        return mSharedPreferences.getBoolean("forceOneMinuteRefresh", false);
    }

    public void setForceOneMinuteRefresh(boolean nv) {
        mSharedPreferences.edit().putBoolean("forceOneMinuteRefresh", nv).apply();
    }

    public boolean isStrictModeEnabled() {
        return mSharedPreferences.getBoolean("enableStrictMode", false);
    }

    public void setStrictMode(boolean nv) {
        mSharedPreferences.edit().putBoolean("enableStrictMode", nv).apply();
    }

    private static final String DEVICE_UID = "deviceUID";
    /**
     * The instance is a process-wide singleton, so locking on it lets only one caller create the
     * UID. apply() updates the in-memory map at once, so the next call reads the stored UID, not a
     * new one.
     */
    public synchronized String getDeviceUid() {
        // Synchronized so that the UID is created only once
        String uid = mSharedPreferences.getString(DEVICE_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            mSharedPreferences.edit().putString(DEVICE_UID, uid).apply();
        }
        return uid;
    }

    private static final String ONE_TIME_INITIALIZATION_PROGRESS_KEY =
            "oneTimeInitializationProgress";
    public int getOneTimeInitializationProgress() {
        // 0 means no initialization step has been recorded yet.
        return mSharedPreferences.getInt(ONE_TIME_INITIALIZATION_PROGRESS_KEY, 0);
    }

    public void setOneTimeInitializationProgress(int progress) {
        mSharedPreferences.edit().putInt(ONE_TIME_INITIALIZATION_PROGRESS_KEY, progress).apply();
    }

    /**
     * Remember the last MessageList "auto advance" setting by storing it in a global
     * preference.
     *
     * @param value The new value for this setting.
     */
    public void setAutoAdvance(int value) {
        mSharedPreferences.edit().putInt("autoAdvance", value).apply();
    }

    /**
     * Returns stored value of 'autoAdvance'.
     */
    public int getAutoAdvance() {
        return mSharedPreferences.getInt("autoAdvance", 0);
    }

    /*
     * Whether or not the app activation report has been sent
     */
    public boolean isAppActivationReportSent() {
        return mSharedPreferences.getBoolean("appActivationReportSent", false);
    }

    public void setAppActivationReportSent(boolean newvalue) {
        mSharedPreferences.edit().putBoolean("appActivationReportSent", newvalue).apply();
    }

    public long getLastDailyUseReportSent() {
        return mSharedPreferences.getLong("lastDailyUseReportSent", 0l);
    }

    public void setLastDailyUseReportSent(long value) {
        mSharedPreferences.edit().putLong("lastDailyUseReportSent", value).apply();
    }

    public long getLastAccountUsed() {
        // -1 is returned when no account has been stored.
        return mSharedPreferences.getLong("lastAccountUsed", -1l);
    }

    public void setLastAccountUsed(long accountId) {
        mSharedPreferences.edit().putLong("lastAccountUsed", accountId).apply();
    }

    /**
     * Set if recent sent is enabled.
     */
    public void setRecentSentEnabled(boolean nv) {
        mSharedPreferences.edit().putBoolean("RecentSentEnabled", nv).apply();
    }

    /**
     * Get if recent sent is enabled.
     */
    public boolean isRecentSentEnabled() {
        // Defaults to true, unlike most flags in this class.
        return mSharedPreferences.getBoolean("RecentSentEnabled", true);
    }

    /**
     * Set the default inbox sent flag.
     */
    public void setDefaultInboxSent(boolean nv) {
        mSharedPreferences.edit().putBoolean("default_inbox_sent", nv).apply();
    }

    public boolean isDefaultInboxSent() {
        return mSharedPreferences.getBoolean("default_inbox_sent", false);
    }

    private static final String GROUPING_DISPLAY = "GroupingDisplay";
    public int getGroupingDisplay() {
        // When no value is stored, the default is decided by Utility.useDateViewByDefault().
        return mSharedPreferences.getInt(GROUPING_DISPLAY, defaultGroupingDisplay);
    }

    public void setGroupingDisplay(int groupingView) {
        mSharedPreferences.edit().putInt(GROUPING_DISPLAY, groupingView).apply();
        // set counter for different grouping view modes.
        switch (groupingView) {
            case 0:
                incrementNamedCount("Conversation view");
                break;
            case 1:
                incrementNamedCount("Date view");
                break;
            case 2:
                incrementNamedCount("Sender view");
                break;
            case 3:
                incrementNamedCount("Unknown view mode");
                break;
        }

        // set counter for default sort mode.
        putInt2("Date(newest)", getCount("Date(newest)") - 1);
    }

    /**
     * Getter for variable SORT_MODE
     * @return SORT_MODE variable
     */
    private static final String MESSAGE_SORT_MODE = "MessageSortMode";
    public int getMessageSortMode() {
        return mSharedPreferences.getInt(MESSAGE_SORT_MODE, 0);
    }

    /**
     * Setter for variable sortMode
     * @param sortedMode 0 (Date(newest)), 1 (Date(oldest)), 2 (Important(highest)), 3 (Important
     * (lowest)), 4 (Read/Unread), 5 (Flagged)
     */
    public void setMessageSortMode(int sortedMode) {
        mSharedPreferences.edit().putInt(MESSAGE_SORT_MODE, sortedMode).apply();
        // set counter for sort modes.
        switch (sortedMode) {
            case 0:
                incrementNamedCount("Date(newest)");
                break;
            case 1:
                incrementNamedCount("Date(oldest)");
                break;
            case 2:
                incrementNamedCount("Important(highest)");
                break;
            case 3:
                incrementNamedCount("Important(lowest)");
                break;
            case 4:
                incrementNamedCount("Read/Unread");
                break;
            case 5:
                incrementNamedCount("Flagged");
                break;
        }
    }

    /**
     * Getter for variable: SEARCH_FILTER_TYPE
     * @return SEARCH_FILTER_TYPE variable
     */
    private static final String SEARCH_FILTER_TYPE = "search_filter_type";
    public int getSearchFilterType() {
        return mSharedPreferences.getInt(SEARCH_FILTER_TYPE, 0);
    }

    /**
     * Setter for variable: SEARCH_FILTER_TYPE
     * @param filterType the search filter type
     */
    public void setSearchFilterType(int filterType) {
        // commit() blocks until the write reaches disk, unlike the apply() used by most setters.
        mSharedPreferences.edit().putInt(SEARCH_FILTER_TYPE, filterType).commit();
    }

    private static final String WEARABLE_INBOX_MSG_MODE = "wearable_inbox_msg_mode";
    public int getWearableInboxMsgMode() {
        // Defaults to 1, matching the documented default mode.
        return mSharedPreferences.getInt(WEARABLE_INBOX_MSG_MODE, 1);
    }

    /**
     * Set wearable inbox message viewing mode
     * @param mode the viewing mode, 1 by default
     */
    public void setWearableInboxMsgMode(int mode) {
        mSharedPreferences.edit().putInt(WEARABLE_INBOX_MSG_MODE, mode).apply();
    }

    /*
     * Return the time stored for the weekly report
     */
    public long getSentEveryWeek() {
        return mSharedPreferences.getLong("sentEveryWeek", 0l);
    }
    /*
     * Set the time stored for the weekly report
     */
    public void setSentEveryWeek(long updateTime) {
        mSharedPreferences.edit().putLong("sentEveryWeek", updateTime).apply();
    }
    /*
     * Return the time the notification account preference changed last time.
     */
    public Long getLastNotifyTimeAccountChanged() {
        return mSharedPreferences.getLong("last_notify_time_account_changed", 0l);
    }

    public void setLastNotifyTimeAccountChanged(Long updateTime) {
        // The Long argument is unboxed for putLong, so a null argument throws
        // NullPointerException.
        mSharedPreferences.edit().putLong("last_notify_time_account_changed", updateTime).commit();
    }

    /*
     * Return the last deleted account name.
     */
    public String getLastDeletedAccount() {
        // Returns an empty string, not null, when no account has been stored.
        return mSharedPreferences.getString("last_deleted_account", "");
    }

    public void setLastDeletedAccount(String nv) {
        // Blocks until the name is written to disk.
        mSharedPreferences.edit().putString("last_deleted_account", nv).commit();
    }

    /*
     * Store whether the Gmail account has been checked
     */
    public void setCheckedGmailAccount(boolean nv) {
        // Blocks until the flag is written to disk.
        mSharedPreferences.edit().putBoolean("checked_gmail_account", nv).commit();
    }

    public Boolean getCheckedGmailAccount() {
        // The result is boxed from a primitive, so it is never null.
        return mSharedPreferences.getBoolean("checked_gmail_account", false);
    }

    /*
     * Set whether the user needs to check battery optimization
     */
    public void setNeedToCheckBatteryOptimization(boolean nv) {
        mSharedPreferences.edit().putBoolean("need_to_check_battery_optimization", nv).apply();
    }

    /*
     * Get if user need to check battery optimization
     */
    public boolean isNeedToCheckBatteryOptimization() {
        return mSharedPreferences.getBoolean("need_to_check_battery_optimization", false);
    }

    /*
     * Get the stored set of account ids
     */
    public Set getAccountIdSets() {
        // An absent key yields a new empty set. SharedPreferences requires that the returned set
        // not be modified; store changes by passing a new set to setAccountIdSets.
        return mSharedPreferences.getStringSet("account_id_sets", new HashSet<String>());
    }

    public void setAccountIdSets(Set nv) {
        // Blocks until the set is written to disk.
        mSharedPreferences.edit().putStringSet("account_id_sets", nv).commit();
    }

    /*
     * Clear account id sets preferences
     */
    public void clearAccountIdSets() {
        // Removes the key, so the next read returns an empty set.
        mSharedPreferences.edit().remove("account_id_sets").commit();
    }

    public boolean isEmailActivityBackPressFlagEnabled() {
        return mSharedPreferences.getBoolean("EmailActivityBackPressFlagEnabled", false);
    }

    public void setEmailActivityBackPressFlagEnabled(boolean nv) {
        mSharedPreferences.edit().putBoolean("EmailActivityBackPressFlagEnabled", nv).apply();
    }

    public boolean isVipNotificationFilterEnabled() {
        return mSharedPreferences.getBoolean("VIPNotificationFilterEnabled", false);
    }

    public void setVipNotificationFilterEnabled(boolean nv) {
        mSharedPreferences.edit().putBoolean("VIPNotificationFilterEnabled", nv).apply();
    }

    public boolean isApplyDarkThemeFlagEnabled() {
        return mSharedPreferences.getBoolean("ApplyDarkThemeFlagEnabled", false);
    }

    public void setApplyDarkThemeFlagEnabled(boolean nv) {
        mSharedPreferences.edit().putBoolean("ApplyDarkThemeFlagEnabled", nv).apply();
        // The static flag is raised on every call, even when the stored value does not change.
        ThemeUtils.themeUpdated = true;
    }

    /*
     * Get the stored NullPointerException report
     */
    public String getNullPointerReport() {
        // Same key as nullPointerReportKey. Returns an empty string when nothing is stored.
        return mSharedPreferences.getString(NULL_POINTER_EXCEPTION_REPORT, "");
    }

    /*
     * Clear the NullPointerException info in SharedPreference
     */
    public void clearNullPointerReport() {
        mSharedPreferences.edit().remove(NULL_POINTER_EXCEPTION_REPORT).apply();
    }

    private static final String SHOW_AUTO_SYNC_DIALOG_KEY = "ShowAutoSyncDialog";

    /*
     * Check if we have to show auto sync dialog.
     */
    public boolean isShowAutoSyncDialog() {
        // Defaults to true until disableAutoSyncDialog stores false.
        return mSharedPreferences.getBoolean(SHOW_AUTO_SYNC_DIALOG_KEY, true);
    }

    /*
     * Set the flag to not show the auto sync dialog.
     */
    public void disableAutoSyncDialog() {
        mSharedPreferences.edit().putBoolean(SHOW_AUTO_SYNC_DIALOG_KEY, false).apply();
    }

    /**
     * Record how many time a RecipientAction performed.
     * @param recipientAction Action performed by user on a address suggestion
     */
    public void recordRecipientAction(ChipsActionDialog$RecipientAction recipientAction) {
        // The counter key is recipientAction.toString(), so a change in that string starts a new
        // counter. A null action throws NullPointerException.
        incrementCount(recipientAction.toString(), 0);
    }

    /**
     * Increase Badge icon count.
     */
    public void incrementBadgeIconCount() {
        incrementCount("Badge icon", 0);
    }

    /**
     * Increase Folder message count.
     */
    public void incrementFolderMessageCount() {
        incrementCount("Folder Message", 0);
    }

    /**
     * Return a string preference, "20" if it is not set.
     */
    public String getPreferenceString(String preferenceString) {
        // The fallback "20" is a string. A key stored as another type makes getString throw
        // ClassCastException.
        return mSharedPreferences.getString(preferenceString, "20");
    }

    /**
     * Increment a named counter
     */
    public void incrementNamedCount(String counterName) {
        incrementCount(counterName, 0);
    }

    /**
     * Check if an account requires manual sync
     */
    public boolean isManualSyncRequired(Context context, Account account) {
        // The per-account dialog flag is only read when the account requires manual sync.
        return Account.requiresManualSync(context, account.mId) &&
                !isRequireManualSyncDialogShown(context, account);
    }

    /**
     * Set that require manual sync dialog has been shown for this account.
     */
    public void setRequireManualSyncDialogShown(Context context, Account account, boolean shown) {
        putAccountBoolean(context, account.getUuid(),"requireManualSyncDialogShown", shown);
    }

    /**
     * Check if require manual sync dialog has been shown for this account.
     */
    public boolean isRequireManualSyncDialogShown(Context context, Account account) {
        return getAccountBoolean(context, account.getUuid(),"requireManualSyncDialogShown", false);
    }

    /**
     * Get count of a named counter
     */
    public int getCount(String key) {
        // Unset counters read as 0.
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    private void putAccountBoolean(Context context, String uuid, String key, Boolean value) {
        SharedPreferences prefs = mSharedPreferences;
        prefs.edit().putBoolean(buildAccountKey(uuid, key), value).apply();
    }

    private boolean getAccountBoolean(Context context, String uuid, String key, boolean defValue) {
        SharedPreferences prefs = mSharedPreferences;
        return prefs.getBoolean(buildAccountKey(uuid, key), defValue);
    }

    private String buildAccountKey(String uuid, String key) {
        // A null uuid falls back to the bare key, so every account without a UUID shares one flag.
        // For a uuid "u1" the key is "u1-requireManualSyncDialogShown".
        return (uuid == null) ? key : uuid + "-" + key;
    }

    /**
     * Increment the counter stored under the key
     */
    public void incrementCount(String key, int defaultValue) {
        // defaultValue only applies when the key is absent. With 0, the first call stores 1.
        int nCount = getInt(key, defaultValue);
        mSharedPreferences.edit().putInt(key, ++nCount).apply();
    }

    /**
     * Store an int value, using apply to update the preference.
     */
    public void putInt2(String key, int defaultValue) {
        // The second argument is stored as the value itself, not used as a fallback.
        mSharedPreferences.edit().putInt(key, defaultValue).apply();
    }

    /**
     * Store a string value, committing it at once.
     */
    public void putString2(String key, String newValue) {
        // commit() writes to disk synchronously on the calling thread; its boolean result is
        // ignored.
        mSharedPreferences.edit().putString(key, newValue).commit();
    }
}
