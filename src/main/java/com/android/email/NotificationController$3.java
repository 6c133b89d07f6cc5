package com.android.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;

/**
 * The "Undo" action of a delete: the message stays, so the account's new-mail notification is
 * built again from what is unseen.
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
            ContentObserver observer = (ContentObserver) this.this$0.mObserverMap.get(Long.valueOf(accountId));
            if (observer != null) {
                observer.onChange(true);
            }
        }
    }
}
