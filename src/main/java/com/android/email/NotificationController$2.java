package com.android.email;

/**
 * Runs on the notification thread when the pending account is all accounts: takes down the
 * new-mail notification of every watched account.
 */
class NotificationController$2 implements Runnable {
    final NotificationController this$0;

    NotificationController$2(NotificationController notificationController) {
        this.this$0 = notificationController;
    }

    public void run() {
        NotificationController.cancelNotifications(this.this$0.pendingAccountId, false);
    }
}
