// Stand-in for Google Analytics' com.google.analytics.tracking.android.GoogleAnalytics: the app-wide
// analytics settings. With debug on, the trackers log every hit they keep.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private boolean mDebug;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized void setDebug(boolean debug) {
        mDebug = debug;
    }

    synchronized boolean isDebug() {
        return mDebug;
    }
}
