/*
 * Handles results from the IE detection service during send. When detection finishes or fails
 * while the state is RUNNING, it cancels the pending timeout, resets the state to NOT_RUNNING and
 * closes the progress dialog. It then either sends or, if something was detected, asks the user
 * first. A result that arrives in the TIME_OUT state only resets the state to NOT_RUNNING.
 */
package com.android.email.activity;

import android.app.AlertDialog;
import android.widget.Toast;

import com.android.email.Email;
import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.utility.Utility;
import com.teltario.ieservice.IEServiceConnection;

import java.text.DecimalFormat;
import java.util.Date;

class MessageCompose$IEServiceConnectionCallback implements IEServiceConnection.Callback {
    final MessageCompose compose;
    private String tag;

    MessageCompose$IEServiceConnectionCallback(MessageCompose compose) {
        this.compose = compose;
        tag = "AttachmentDetection";
    }

    @Override
	public void onIEHtmlHighlightFinished(String highlighted) {
    }

    @Override
	public void onIEAttachmentDetectFinished(boolean detected) {
        // In debug builds the time since mIeStartTime is shown in seconds with the pattern
        // ",000.000", e.g. a start 1234 ms earlier shows as 001.234 s in both the log and the
        // toast.
        if (Email.DEBUG) {
            DecimalFormat decimalFormat = new DecimalFormat(",000.000");
            EmailLog.d(tag, "Time of detection: " + decimalFormat.format((new Date().getTime() - compose.mIeStartTime) / 1000.0) + " s");
            Toast.makeText(compose.getApplicationContext(), "Time of detection: " + decimalFormat.format((new Date().getTime() - compose.mIeStartTime) / 1000.0) + " s", Toast.LENGTH_SHORT).show();
        }
        // When mIsBlank is false, this call only sets it to true and does nothing else, so only a
        // call made while it is true can send.
        if (!compose.mIsBlank) {
            compose.mIsBlank = true;
        } else {
            synchronized (compose.mIeDetectionState) {
                // When ActivityHelper reports detection disabled, the message is sent at once,
                // whatever the state.
                if (!ActivityHelper.isIeDetectionEnabled(compose)) {
                    compose.sendAndFinish();
                } else if (compose.mIeDetectionState == MessageCompose$IEDetectionState.RUNNING) {
                    EmailLog.d("MessageCompose", "not time out in onIEAttachmentDetectFinished()");
                    compose.dismissProgressDialog();
                    compose.mHandler.removeCallbacks(compose.mIeTimeoutRunnable);
                    compose.mIeDetectionState = MessageCompose$IEDetectionState.NOT_RUNNING;
                    // A positive result shows a warning dialog whose positive button sends anyway;
                    // cancelling leaves the message unsent.
                    if (detected) {
                        new AlertDialog.Builder(this.compose).setTitle(compose.getResources().getString(R.string.attachment_detection_exclude_title)).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(compose.getResources().getString(R.string.attachment_detection_exclude_warning)).setPositiveButton(R.string.attachment_detection_dialog_RE, new MessageCompose$IEServiceConnectionCallback$1(this)).setNegativeButton(R.string.attachment_detection_dialog_cancel, null).show();
                    } else {
                        compose.sendAndFinish();
                    }
                } else if (compose.mIeDetectionState == MessageCompose$IEDetectionState.TIME_OUT) {
                    EmailLog.d("MessageCompose", "time out in onIEAttachmentDetectFinished()");
                    compose.mIeDetectionState = MessageCompose$IEDetectionState.NOT_RUNNING;
                }
            }
        }
    }

    /** The detection service failed: the message goes out as if nothing had been detected. */
    @Override
    public void onIEError() {
        synchronized (compose.mIeDetectionState) {
            // Only a run still in the RUNNING state is handled; in any other state the error is
            // ignored.
            if (compose.mIeDetectionState == MessageCompose$IEDetectionState.RUNNING) {
                compose.mHandler.removeCallbacks(compose.mIeTimeoutRunnable);
                compose.mIeDetectionState = MessageCompose$IEDetectionState.NOT_RUNNING;
                compose.dismissProgressDialog();
                compose.sendAndFinish();
            }
        }
    }
}
