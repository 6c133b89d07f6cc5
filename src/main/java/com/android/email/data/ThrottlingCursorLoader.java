package com.android.email.data;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A CursorLoader that reloads on content changes at most once in a while: a burst of changes
 * (a sync writing many rows) gives one reload at the end of the wait, not one per row. The wait
 * grows while changes keep coming and falls back once they stop.
 */
public class ThrottlingCursorLoader extends CursorLoader {
    static final long MIN_TIMEOUT = 150;
    static final long MAX_TIMEOUT = 2500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReload = new Runnable() {
        public void run() {
            mScheduled = false;
            mLastLoad = SystemClock.elapsedRealtime();
            ThrottlingCursorLoader.super.onContentChanged();
        }
    };
    private long mTimeout = MIN_TIMEOUT;
    private long mLastLoad = -MAX_TIMEOUT;
    private boolean mScheduled;

    public ThrottlingCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onContentChanged() {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastLoad >= mTimeout && !mScheduled) {
            // Quiet for a while: reload now, and wait less before the next one.
            mTimeout = Math.max(MIN_TIMEOUT, mTimeout / 2);
            mLastLoad = now;
            super.onContentChanged();
        } else if (!mScheduled) {
            mTimeout = Math.min(MAX_TIMEOUT, mTimeout * 2);
            mScheduled = true;
            mHandler.postAtTime(mReload, SystemClock.uptimeMillis() + mTimeout);
        }
    }

    @Override
    protected void onReset() {
        mHandler.removeCallbacks(mReload);
        mScheduled = false;
        super.onReset();
    }
}
