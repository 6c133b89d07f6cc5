package com.android.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.email.Email;

/**
 * Alarms don't outlive a reboot: at boot the mail services come back as the app's start sets
 * them, with the next mail check armed again.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Email.updateServices(context);
        }
    }
}
