// Stand-in for Google Analytics' com.google.analytics.tracking.android.Tracker: builds the hits for
// events, timings and screen views, each with the custom dimensions set so far, and keeps them in
// memory; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<Integer, String> mCustomDimensions = new TreeMap<Integer, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private ExceptionParser mExceptionParser;

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public synchronized void setCustomDimension(int index, String value) {
        mCustomDimensions.put(index, value);
    }

    public synchronized void setExceptionParser(ExceptionParser parser) {
        mExceptionParser = parser;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = newHit("event");
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        hit.put("value", value == null ? null : value.toString());
        keep(hit);
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        Map<String, String> hit = newHit("timing");
        hit.put("category", category);
        hit.put("interval", Long.toString(intervalInMilliseconds));
        hit.put("name", name);
        hit.put("label", label);
        keep(hit);
    }

    public void sendView(String appScreen) {
        Map<String, String> hit = newHit("appview");
        hit.put("screen", appScreen);
        keep(hit);
    }

    private synchronized Map<String, String> newHit(String type) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("type", type);
        for (Map.Entry<Integer, String> dimension : mCustomDimensions.entrySet()) {
            hit.put("cd" + dimension.getKey(), dimension.getValue());
        }
        return hit;
    }

    private void keep(Map<String, String> hit) {
        synchronized (this) {
            mHits.add(Collections.unmodifiableMap(hit));
        }
        if (mAnalytics.isDebug()) {
            Log.d("GAV2", "Kept hit (not sent): " + hit);
        }
    }
}
