/*
 * Positive-button listener for the detection warning dialog: choosing it sends the message and
 * finishes the compose screen despite the warning.
 */
package com.android.email.activity;

import android.content.DialogInterface;

class MessageCompose$IEServiceConnectionCallback$1 implements DialogInterface.OnClickListener {
    final MessageCompose$IEServiceConnectionCallback callback;

    MessageCompose$IEServiceConnectionCallback$1(MessageCompose$IEServiceConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
        callback.compose.sendAndFinish();
    }
}
