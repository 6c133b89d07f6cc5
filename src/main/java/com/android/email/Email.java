package com.android.email;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.email.service.AttachmentDownloadService;
import com.android.email.service.MailService;
import com.android.email.utils.EmailLog;
import com.android.email.utils.ThemeUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.ExchangeService;

/**
 * The application: holds the app-wide switches that screens and services read.
 */
public class Email extends Application {
    /** Debug logging to the Android log, from the "debug logging" preference. */
    public static boolean DEBUG;

    /** Whether Exchange accounts can be set up, from the app's configuration. */
    public static boolean exchangeEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        DEBUG = Preferences.getInstance(this).isDebugLoggingEnabled();
        exchangeEnabled = getResources().getBoolean(R.bool.config_exchange_enabled);
        updateServices(this);
    }

    public static void log(String message) {
        EmailLog.d("Email", message);
    }

    /**
     * A screen made before the theme changed must restart the app from its start screen, so that
     * every screen is made again with the new theme.
     */
    public static boolean shouldRestartApp() {
        return ThemeUtils.themeUpdated;
    }

    /**
     * Turns the mail services on while there is an account and off when there is none, watches
     * the accounts for new mail, then sets the next mail check from the accounts' sync intervals;
     * with an Exchange account the Exchange service is started too.
     */
    public static void updateServices(Context context) {
        boolean enabled = EmailContent.count(context, Account.CONTENT_URI) > 0;
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, MailService.class), state,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, AttachmentDownloadService.class),
                state, PackageManager.DONT_KILL_APP);
        if (enabled) {
            NotificationController.getInstance(context).setNotificationsEnabled(true);
        }
        MailService.reschedule(context);
        if (EmailContent.count(context, HostAuth.CONTENT_URI, "protocol=?", new String[] { "eas" }) > 0) {
            startEwsService(context);
        }
    }

    /** Starts the Exchange service, which syncs the EWS accounts. */
    public static void startEwsService(Context context) {
        context.startService(new Intent(context, ExchangeService.class));
    }

    /** An account's settings changed: its next mail check follows them. */
    public static void onAccountUpdated(Context context) {
        MailService.reschedule(context);
    }
}
