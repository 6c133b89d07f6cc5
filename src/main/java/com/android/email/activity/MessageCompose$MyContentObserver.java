/*
 * On any content change, reruns the newer-message check for the source message's thread, passing
 * its thread topic and mailbox key. Nothing happens unless there is a source message with a topic.
 */
package com.android.email.activity;

import android.database.ContentObserver;
import android.os.Handler;

class MessageCompose$MyContentObserver extends ContentObserver {
    final MessageCompose compose;

    public MessageCompose$MyContentObserver(MessageCompose compose, Handler handler) {
        super(handler);
        this.compose = compose;
    }

    @Override
	public void onChange(boolean selfChange) {
        if (compose.mSourceMessage != null && compose.mSourceMessage.mThreadTopic != null) {
            new MessageCompose$LatestMailWarningTask(compose, compose.mSourceMessage.mThreadTopic, compose.mSourceMessage.mMailboxKey).execute(new Void[0]);
        }
    }
}
