package com.android.email;

/**
 * Runs on the notification thread: starts or stops watching every account for new mail.
 */
class NotificationController$1 implements Runnable {
    final NotificationController this$0;
    final boolean val$isEnabled;

    NotificationController$1(NotificationController notificationController, boolean isEnabled) {
        this.this$0 = notificationController;
        this.val$isEnabled = isEnabled;
    }

    public void run() {
        // This id stands for all accounts
        if (this.val$isEnabled) {
            this.this$0.registerNotifications(1152921504606846976L);
        } else {
            this.this$0.unregisterNotifications(1152921504606846976L);
        }
    }
}
