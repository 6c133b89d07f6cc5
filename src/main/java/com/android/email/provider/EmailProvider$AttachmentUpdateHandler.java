/*
 * Batches attachment flag changes. queueAttachment adds an id and flags under the lock, and the
 * first item of a batch starts a 3000 ms one-shot timer. When the timer fires it posts message 1
 * to the main-looper handler, which drains the list and reports it on a background thread. timer,
 * pendingAttachments, lock and mContext are shared with those inner classes.
 */
package com.android.email.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Timer;

class EmailProvider$AttachmentUpdateHandler {

    Timer timer;
    ArrayList pendingAttachments;
    Object lock;
    Context mContext;
    private static EmailProvider$AttachmentUpdateHandler sInstance;
    private Handler mHandler;

    private EmailProvider$AttachmentUpdateHandler(Context context) {
        timer = null;
        pendingAttachments = new ArrayList();
        lock = new Object();
        mHandler = new EmailProvider$AttachmentUpdateHandler$1(this, Looper.getMainLooper());
        mContext = context;
    }

    /**
     * Synchronized, so concurrent first calls create one instance; the context from the first call
     * is kept and later contexts are ignored.
     */
    public static synchronized EmailProvider$AttachmentUpdateHandler getInstance(Context context) {
        if (sInstance == null)
            sInstance = new EmailProvider$AttachmentUpdateHandler(context);
        return sInstance;
    }

    final void sendMessage(int what) {
        Message msg = Message.obtain(mHandler, what);
        mHandler.sendMessage(msg);
    }

    private void startTimer(int what, int delayMs) {
        switch (what) {
            case 1:
                // timer is non-null while a flush is pending, so a second start request in that
                // window schedules nothing.
                if (timer == null) {
                    timer = new Timer();
                    EmailProvider$AttachmentUpdateHandler$2 task = new EmailProvider$AttachmentUpdateHandler$2(this);
                    timer.schedule(task, delayMs);
                }
                break;
        }
    }

    public void queueAttachment(long id, int flags) {
        synchronized (lock) {
            // Only an empty list starts the timer; items arriving within the 3 s window join the
            // same batch.
            if (pendingAttachments.size() == 0)
                startTimer(1, 3000);
            pendingAttachments.add(new EmailProvider$AttBean(id, flags));
        }
    }
}
