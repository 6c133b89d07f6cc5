/*
 * Registers itself for connectivity broadcasts as soon as it is built, so it listens from creation
 * until unregister(). Each broadcast only logs the current state under mName. isConnected asks the
 * system on every call rather than keeping a value, so it is right even between broadcasts.
 */
package com.android.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.email.utils.EmailLog;

/**
 * Follows the device's network connection for one user of it (named for the log) until
 * unregister().
 */
public class EmailConnectivityManager extends BroadcastReceiver {
    private final Context mContext;
    private final String mName;
    private final ConnectivityManager mConnectivityManager;
    private boolean mRegistered;

    public EmailConnectivityManager(Context context, String name) {
        mContext = context;
        mName = name;
        mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Set only after registerReceiver returns, so unregister never unregisters a receiver that
        // was not registered.
        mRegistered = true;
    }

    public boolean isConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void unregister() {
        // The flag makes a second call do nothing; unregisterReceiver on a receiver that is not
        // registered throws IllegalArgumentException.
        if (mRegistered) {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EmailLog.d(mName, "connectivity changed, connected: " + isConnected());
    }
}
