package com.teltario.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.teltario.googleanalytics.AsusTracker;

/**
 * Reports to Google Analytics. The tracker is set up on the first report, with the device and
 * build in its custom dimensions (AsusTracker.initialTracker).
 */
public class GATracker implements AnalyticTracker {
    /** The reports kept apart: the daily-use count and the user's actions. */
    public enum TrackerName {
        DailyUse,
        User_
    }

    private final boolean mDebug;
    private Tracker mTracker;

    public GATracker(Context context, boolean debug) {
        mDebug = debug;
        initDau(context);
    }

    public synchronized void initDau(Context context) {
        if (mTracker == null) {
            // The tracker with the device and build in its custom dimensions, as AsusTracker sets it up.
            mTracker = AsusTracker.initialTracker(context.getApplicationContext());
            GoogleAnalytics.getInstance(context.getApplicationContext()).setDebug(mDebug);
        }
    }

    public void activityStart(Activity activity) {
        initDau(activity);
        EasyTracker.getInstance().activityStart(activity);
    }

    public void activityStop(Activity activity) {
        initDau(activity);
        EasyTracker.getInstance().activityStop(activity);
    }

    public void trackView(TrackerName trackerName, Context context, String screenName) {
        initDau(context);
        mTracker.sendView(screenName);
    }

    public void trackTiming(TrackerName trackerName, Context context, String category, long time, String action, String label) {
        initDau(context);
        mTracker.sendTiming(category, time, action, label);
    }

    public void trackEvent(TrackerName trackerName, Context context, String category, String action, String label, Long value) {
        initDau(context);
        mTracker.sendEvent(category, action, label, value);
    }

    /** An exception goes as an event of category "Exception", its value 1 when it was fatal. */
    public void trackException(TrackerName trackerName, Context context, String errorMsg, Throwable throwable, boolean isFatal) {
        initDau(context);
        mTracker.sendEvent("Exception", errorMsg, throwable == null ? null : throwable.toString(), Long.valueOf(isFatal ? 1 : 0));
    }
}
