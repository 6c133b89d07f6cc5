package com.android.email.activity;

import com.android.email.Controller$Result;
import com.android.emailcommon.mail.MessagingException;

/**
 * Tells the message view when the Controller has fetched a message in full.
 */
class MessageViewFragmentBase2$ControllerResults extends Controller$Result {
    private final MessageViewFragmentBase2 fragment;

    MessageViewFragmentBase2$ControllerResults(MessageViewFragmentBase2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFetchComplete(MessagingException result, long mailboxId, long messageId) {
        fragment.onFetchComplete(result, messageId);
    }
}
