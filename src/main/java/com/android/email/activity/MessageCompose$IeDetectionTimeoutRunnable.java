package com.android.email.activity;

import com.android.email.utils.EmailLog;

/**
 * The attachment detection took too long: the message is sent without its answer, and a late
 * answer is dropped.
 */
class MessageCompose$IeDetectionTimeoutRunnable implements Runnable {
    final MessageCompose compose;

    MessageCompose$IeDetectionTimeoutRunnable(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
    public void run() {
        synchronized (compose.mIeDetectionState) {
            if (compose.mIeDetectionState == MessageCompose$IEDetectionState.RUNNING) {
                EmailLog.d("MessageCompose", "attachment detection timed out");
                compose.mIeDetectionState = MessageCompose$IEDetectionState.TIME_OUT;
                compose.dismissProgressDialog();
                compose.sendAndFinish();
            }
        }
    }
}
