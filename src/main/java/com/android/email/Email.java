package com.android.email;

import android.app.Application;

import com.android.email.utils.EmailLog;
import com.android.email.utils.ThemeUtils;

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
}
