package com.android.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "Delete" action on the watch: deletes the notified message and takes down the account's
 * new-mail notification.
 */
class NotificationController$4 extends BroadcastReceiver {
    final NotificationController this$0;

    NotificationController$4(NotificationController notificationController) {
        this.this$0 = notificationController;
    }

    public void onReceive(Context context, Intent intent) {
        long accountId = intent.getLongExtra("ACCOUNT_ID", -1);
        long messageId = intent.getLongExtra("MESSAGE_ID", -1);
        if (messageId != -1) {
            Controller.getInstance(context).deleteMessage(messageId);
        }
        NotificationController.notificationManager.cancel(this.this$0.getNotificationId(accountId));
    }
}
