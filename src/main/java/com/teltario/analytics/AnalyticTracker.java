/*
 * Declares the reporting calls that GATracker carries out by sending them to Google Analytics:
 * activity start and stop, screen views, timings, events and exceptions.
 */
package com.teltario.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * What TrackerManager hands its reports to, once it has checked that analytics is on.
 */
public interface AnalyticTracker {
    void activityStart(Activity activity);

    void activityStop(Activity activity);

    void trackView(GATracker.TrackerName trackerName, Context context, String screenName);

    void trackTiming(GATracker.TrackerName trackerName, Context context, String category, long time, String action, String label);

    void trackEvent(GATracker.TrackerName trackerName, Context context, String category, String action, String label, Long value);

    void trackException(GATracker.TrackerName trackerName, Context context, String errorMsg, Throwable throwable, boolean isFatal);

    /**
     * GATracker calls this before each of its other reports and sets up its tracker only once, so
     * whichever report comes first does the setup.
     */
    void initDau(Context context);
}
