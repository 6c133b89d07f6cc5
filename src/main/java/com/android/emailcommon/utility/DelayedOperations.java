package com.android.emailcommon.utility;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Runs operations later on a handler's thread, and can drop all that have not run yet (so an
 * owner that closes is not called back afterwards).
 */
public class DelayedOperations {
    private final Handler mHandler;
    private final ArrayList<Runnable> mPending = new ArrayList<Runnable>();

    public DelayedOperations(Handler handler) {
        mHandler = handler;
    }

    public void post(final Runnable r) {
        final Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                synchronized (mPending) {
                    if (!mPending.remove(this)) {
                        return;
                    }
                }
                r.run();
            }
        };
        synchronized (mPending) {
            mPending.add(wrapper);
        }
        mHandler.post(wrapper);
    }

    /** Drops the operations that have not run yet. */
    public void removeCallbacks() {
        synchronized (mPending) {
            for (Runnable r : mPending) {
                mHandler.removeCallbacks(r);
            }
            mPending.clear();
        }
    }
}
