/*
 * Main-looper handler that flushes the pending batch when it gets message 1 and ignores any other
 * value. Under the shared lock it cancels the timer, snapshots and empties pendingAttachments, and
 * hands the snapshot to a background runnable.
 */
package com.android.email.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;

class EmailProvider$AttachmentUpdateHandler$1 extends Handler {
        final EmailProvider$AttachmentUpdateHandler updateHandler;

        EmailProvider$AttachmentUpdateHandler$1(EmailProvider$AttachmentUpdateHandler attachmentupdatehandler, Looper looper) {
            super(looper);
            updateHandler = attachmentupdatehandler;
        }

        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    synchronized (updateHandler.lock) {
                        if (updateHandler.timer != null) {
                            updateHandler.timer.cancel();
                            // Nulling the timer lets startTimer schedule a fresh one when the next
                            // batch begins.
                            updateHandler.timer = null;
                        }

                        // Copying before clearing keeps the runnable's list unaffected by
                        // queueAttachment calls that add items after this flush.
                        final ArrayList attBeans = new ArrayList(updateHandler.pendingAttachments);
                        updateHandler.pendingAttachments.clear();
                        Utility.runAsync(new EmailProvider$AttachmentUpdateHandler$1$1(this, attBeans));
                    }
                    break;
            }
        }
    }
