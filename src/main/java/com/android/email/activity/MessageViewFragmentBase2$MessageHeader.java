package com.android.email.activity;

import android.view.View;

/**
 * The header of the message shown: which message, its subject, and the view showing them.
 */
public class MessageViewFragmentBase2$MessageHeader {
    public final long messageId;
    public final String subject;
    public final View mHeaderView;

    public MessageViewFragmentBase2$MessageHeader(long messageId, String subject, View headerView) {
        this.messageId = messageId;
        this.subject = subject;
        this.mHeaderView = headerView;
    }
}
