/*
 * Re-delivers each Controller$Result callback to a wrapped Result on the thread of a Handler's
 * Looper. Every override captures its arguments in a Runnable and passes it to run, which calls it
 * at once when already on that thread and otherwise posts it to the Handler's queue. Posted
 * callbacks run in the order they were posted, so a job's progress 0 report reaches the wrapped
 * Result before its 100 or error report.
 */
package com.android.email;

import android.os.Handler;

import com.android.emailcommon.mail.MessagingException;

import java.util.ArrayList;

/**
 * Hands every Controller result on to another Result on the thread of the given Handler, so
 * that screens get their callbacks on the UI thread.
 */
public class ControllerResultUiThreadWrapper extends Controller$Result {
    /**
     * Its Looper's thread is where the wrapped Result's callbacks run.
     */
    private final Handler mHandler;
    /**
     * Gets every callback with the arguments unchanged.
     */
    private final Controller$Result mWrappee;

    public ControllerResultUiThreadWrapper(Handler handler, Controller$Result result) {
        mHandler = handler;
        mWrappee = result;
    }

    private void run(Runnable r) {
        // On the Handler's own thread the callback runs synchronously, before run returns. From
        // any other thread it is queued and runs later, after the reporting code has already moved
        // on.
        if (mHandler.getLooper().getThread() == Thread.currentThread()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    @Override
    public void updateMailboxListCallback(final MessagingException result, final long accountId,
            final int progress) {
        run(new Runnable() {
            public void run() {
                mWrappee.updateMailboxListCallback(result, accountId, progress);
            }
        });
    }

    @Override
    public void updateMailboxCallback(final MessagingException result, final long accountId,
            final long mailboxId, final int progress, final int numNewMessages,
            final ArrayList<Long> addedMessages) {
        run(new Runnable() {
            public void run() {
                // The list of added ids is handed over as the same reference, so the wrapped
                // Result sees it as it is when the Runnable runs.
                mWrappee.updateMailboxCallback(result, accountId, mailboxId, progress,
                        numNewMessages, addedMessages);
            }
        });
    }

    @Override
    public void onFetchComplete(final MessagingException result, final long mailboxId,
            final long messageId) {
        run(new Runnable() {
            public void run() {
                mWrappee.onFetchComplete(result, mailboxId, messageId);
            }
        });
    }

    @Override
    public void loadAttachmentCallback(final MessagingException result, final long accountId,
            final long messageId, final long attachmentId, final int progress) {
        run(new Runnable() {
            public void run() {
                mWrappee.loadAttachmentCallback(result, accountId, messageId, attachmentId,
                        progress);
            }
        });
    }

    @Override
    public void sendMailCallback(final MessagingException result, final long accountId,
            final long messageId, final int progress) {
        run(new Runnable() {
            public void run() {
                mWrappee.sendMailCallback(result, accountId, messageId, progress);
            }
        });
    }

    @Override
    public void settingOofCallback(final MessagingException result, final long accountId,
            final int requestType) {
        run(new Runnable() {
            public void run() {
                mWrappee.settingOofCallback(result, accountId, requestType);
            }
        });
    }
}
