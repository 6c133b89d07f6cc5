// Stand-in for Google Analytics' com.google.analytics.tracking.android.EasyTracker: the app's one
// Tracker, and a screen-view hit for each activity that starts.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static EasyTracker sInstance;

    private Context mContext;
    private Tracker mTracker;
    private int mActiveActivities;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /** The tracker of the context given to setContext; null until then. */
    public static Tracker getTracker() {
        return getInstance().mTracker;
    }

    public synchronized void setContext(Context context) {
        if (mContext == null && context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mTracker = new Tracker(GoogleAnalytics.getInstance(mContext));
        }
    }

    public void activityStart(Activity activity) {
        setContext(activity);
        synchronized (this) {
            mActiveActivities++;
        }
        mTracker.sendView(activity.getClass().getCanonicalName());
    }

    public synchronized void activityStop(Activity activity) {
        if (mActiveActivities > 0) {
            mActiveActivities--;
        }
    }
}
