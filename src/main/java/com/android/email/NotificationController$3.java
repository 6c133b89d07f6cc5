package com.android.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "Undo" action of a delete: the undo notification goes away and the message goes back from
 * the Trash to its mailbox, so the account's new-mail notification is built again from what is
 * unseen.
 */
class NotificationController$3 extends BroadcastReceiver {
    final NotificationController this$0;

    NotificationController$3(NotificationController notificationController) {
        this.this$0 = notificationController;
    }

    public void onReceive(Context context, Intent intent) {
        Intent undoDeleteIntent = (Intent) intent.getParcelableExtra("undoDeleteIntent");
        if (undoDeleteIntent != null) {
            long accountId = undoDeleteIntent.getLongExtra("ACCOUNT_ID", -1);
            long messageId = undoDeleteIntent.getLongExtra("MESSAGE_ID", -1);
            long mailboxId = undoDeleteIntent.getLongExtra("MAILBOX_ID", -1);
            NotificationController.notificationManager.cancel("undo", this.this$0.getNotificationId(accountId));
            // The account's observer sees the message come back and builds the notification.
            Controller.getInstance(context).moveMessages(new long[] {messageId}, mailboxId);
        }
    }
}
