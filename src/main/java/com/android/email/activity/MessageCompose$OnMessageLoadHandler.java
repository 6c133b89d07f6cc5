package com.android.email.activity;

import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;

/**
 * Completion of LoadMessageTask: onMessageLoaded receives a non-null message and body; any other
 * outcome calls onLoadFailed.
 */
interface MessageCompose$OnMessageLoadHandler {
    void onMessageLoaded(EmailContent$Message message, EmailContent$Body body);
    void onLoadFailed();
}
