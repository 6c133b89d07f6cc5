/*
 * Decides when to prompt the user to exempt the app from battery optimization, on API 23 and later
 * only. A weekly repeating alarm sends a custom action back to this receiver, which sets the
 * shared "need to check" preference to true. The alarm is rebuilt on boot, time or time zone
 * change, and package replacement. checkBatteryOptimization, called from an activity, clears that
 * flag and shows a dialog if the app is not yet exempt.
 */
package com.android.email.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.android.email.Preferences;
import com.android.email.activity.EmailDialogFragment;

import java.util.Calendar;

public class BatteryOptimizationReceiver extends BroadcastReceiver {

    /*
     * Schedules a weekly alarm (Sunday, 12:00) that marks Battery Optimization to be checked again.
     */
    private void scheduleWeeklyAlarm(final Context context) {
        Intent setBatteryOptimizationPrefIntent = new Intent(context, BatteryOptimizationReceiver.class);
        // The explicit class plus this action make the alarm's broadcast reach this receiver and
        // match the case in onReceive.
        setBatteryOptimizationPrefIntent.setAction("com.teltario.email.intent.action.SET_BATTERY_OPTIMIZATION_PREFERENCE");
        // Request code 0 and flags 0 give an equal PendingIntent on every call, so setRepeating
        // replaces the earlier alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, setBatteryOptimizationPrefIntent, 0);

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK moves within the current week, and seconds and milliseconds keep their
        // current values. In a locale whose week starts on Sunday, Wednesday 15:00 becomes the
        // past Sunday at 12:00, and the check below moves it to the coming Sunday.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 7);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a firing that comes while the device sleeps is
        // delivered when it next wakes.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 7 * AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void openBatteryOptimizationSettings(Context context) {
        // The settings action and isIgnoringBatteryOptimizations exist only from API 23, so older
        // versions return silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        context.startActivity(intent);
    }

    public static void checkBatteryOptimization(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        boolean isNeedToCheckBatteryOptimization = Preferences.getInstance(activity).isNeedToCheckBatteryOptimization();
        Log.d("BatteryOptimization", "Need to check Battery Optimization? " + isNeedToCheckBatteryOptimization);
        if (!isNeedToCheckBatteryOptimization) return;

        // Here we set NeedToCheckBatteryOptimization to false even if the permission "Ignore Battery Optimization" is granted.
        Log.d("BatteryOptimization", "Set NeedToCheckBatteryOptimization preference to false");
        Preferences.getInstance(activity).setNeedToCheckBatteryOptimization(false);

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean isGranted = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        Log.d("BatteryOptimization", "Is ignoring Battery Optimization? " + isGranted);
        if (!isGranted) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            String tag = "BatteryOptimizationDialog";
            // Reuses a dialog already registered under the tag, so a second call does not stack a
            // new instance.
            EmailDialogFragment dialogFragment = (EmailDialogFragment) fragmentManager.findFragmentByTag(tag);
            if (dialogFragment == null) {
                dialogFragment = EmailDialogFragment.newBatteryOptimizationDialog();
            }
            dialogFragment.show(fragmentManager, tag);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        String action = intent.getAction();
        if (action == null) return;

        switch (action) {
        // Alarms do not survive a reboot, and these time and package events change or clear the
        // schedule, so each one re-registers it.
        case "android.intent.action.BOOT_COMPLETED":
        case "android.intent.action.TIMEZONE_CHANGED":
        case "android.intent.action.TIME_SET":
        case "android.intent.action.MY_PACKAGE_REPLACED":
            Log.d("BatteryOptimization", "Re-schedule alarm for Battery Optimization");
            scheduleWeeklyAlarm(context);
            break;
        case "com.teltario.email.intent.action.SET_BATTERY_OPTIMIZATION_PREFERENCE":
            Log.d("BatteryOptimization", "Set NeedToCheckBatteryOptimization preference to true");
            // Only sets the flag; the prompt waits until an activity next calls
            // checkBatteryOptimization.
            Preferences.getInstance(context).setNeedToCheckBatteryOptimization(true);
            break;
        default:
            break;
        }
    }
}
