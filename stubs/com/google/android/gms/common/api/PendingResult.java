// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result of
// a call that completes later; the callback runs on the main thread once both the result and the
// callback are there.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private R mResult;
    private ResultCallback<? super R> mCallback;

    public void setResult(R result) {
        synchronized (this) {
            mResult = result;
        }
        deliver();
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            mCallback = callback;
        }
        deliver();
    }

    private void deliver() {
        final R result;
        final ResultCallback<? super R> callback;
        synchronized (this) {
            if (mResult == null || mCallback == null) {
                return;
            }
            result = mResult;
            callback = mCallback;
            mCallback = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
