package com.android.email;

import android.os.HandlerThread;
import android.os.Process;

/**
 * The worker thread of the notification controller; it starts at once and lives as long as the
 * process.
 */
class NotificationController$NotificationThread extends HandlerThread {
    NotificationController$NotificationThread() {
        super("EmailNotification", Process.THREAD_PRIORITY_BACKGROUND);
        start();
    }
}
