package com.teltario.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.android.email.Preferences;

/**
 * Finds, off the main thread, which tracker an event goes to: execute(context, eventKey,
 * switchKey) gives DailyUse for the daily-use events and User_ for the others, or null when the
 * event's switch (a preference, on unless set off) is off.
 */
abstract class GetTrackerIdAsyncTask extends AsyncTask<Object, Void, Object> {
    @Override
    protected Object doInBackground(Object... params) {
        Context context = (Context) params[0];
        String eventKey = (String) params[1];
        String switchKey = (String) params[2];
        if (!Preferences.getSharedPreferences(context).getBoolean(switchKey, true)) {
            return null;
        }
        return eventKey.endsWith("DAU") ? GATracker.TrackerName.DailyUse : GATracker.TrackerName.User_;
    }
}
