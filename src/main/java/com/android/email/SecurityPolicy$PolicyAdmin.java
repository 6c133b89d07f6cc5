package com.android.email;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app as device administrator, through which SecurityPolicy enforces the servers' policies.
 * A changed screen lock may now meet an account's policy: the accounts on hold are checked again.
 */
public class SecurityPolicy$PolicyAdmin extends DeviceAdminReceiver {
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        SecurityPolicy.getInstance(context).releaseHolds();
    }
}
