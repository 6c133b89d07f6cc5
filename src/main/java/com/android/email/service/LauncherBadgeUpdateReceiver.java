package com.android.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;

/**
 * Keeps the launcher's badge on the app icon at the number of unread inbox messages: at boot,
 * and whenever a screen tells it the message list may have changed.
 */
public class LauncherBadgeUpdateReceiver extends BroadcastReceiver {
    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyMessageListDatasetChanged(context);
    }

    /** Counts the unread inbox messages and sends the count to the launcher. */
    public static void notifyMessageListDatasetChanged(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher == null || launcher.getComponent() == null) {
            return;
        }
        int unread = EmailContent.count(context, EmailContent$Message.CONTENT_URI,
                "flagRead=0 AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type=?)",
                new String[] { Integer.toString(Mailbox.TYPE_INBOX) });
        Intent badge = new Intent(ACTION_BADGE_COUNT_UPDATE);
        badge.putExtra("badge_count", unread);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        context.sendBroadcast(badge);
    }
}
