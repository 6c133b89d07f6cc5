// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: a connection
// to the APIs it is built with. connect() reports on the main thread; calls made before the
// connection is up wait and run once it is.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final List<Runnable> mWaitingCalls = new ArrayList<Runnable>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new ArrayList<Api>(builder.mApis);
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
    }

    /** The context the client was built with; the APIs behind it tell apart callers by it. */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
        final List<Runnable> waiting;
        synchronized (this) {
            if (mConnected) {
                return;
            }
            if (mApis.isEmpty()) {
                failConnect(com.google.android.gms.common.ConnectionResult.API_UNAVAILABLE);
                return;
            }
            mConnected = true;
            waiting = new ArrayList<Runnable>(mWaitingCalls);
            mWaitingCalls.clear();
        }
        for (Api api : mApis) {
            if (api.mConnector != null) {
                api.mConnector.onConnected(this);
            }
        }
        for (Runnable call : waiting) {
            call.run();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    private void failConnect(int errorCode) {
        final com.google.android.gms.common.ConnectionResult result = new com.google.android.gms.common.ConnectionResult(errorCode);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionFailedListener listener : mFailedListeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        synchronized (this) {
            if (!mConnected) {
                mWaitingCalls.clear();
                return;
            }
            mConnected = false;
        }
        for (Api api : mApis) {
            if (api.mConnector != null) {
                api.mConnector.onDisconnected(this);
            }
        }
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized boolean hasConnectedApi(Api api) {
        return mConnected && mApis.contains(api);
    }

    /**
     * Runs a call of one of the client's APIs now when connected, otherwise once connect() is
     * called.
     */
    public void enqueue(Runnable call) {
        synchronized (this) {
            if (!mConnected) {
                mWaitingCalls.add(call);
                return;
            }
        }
        call.run();
    }
}
