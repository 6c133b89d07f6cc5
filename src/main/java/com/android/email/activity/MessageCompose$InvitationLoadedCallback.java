package com.android.email.activity;

import com.android.email.R;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.Utility;

/**
 * The meeting invitation being answered was loaded: the answer goes to its organizer (the
 * sender) with the invitation's subject and meeting info, and the response is kept in the flags.
 */
class MessageCompose$InvitationLoadedCallback implements MessageCompose$OnMessageLoadHandler {
    final MessageCompose compose;
    private final int response;

    MessageCompose$InvitationLoadedCallback(MessageCompose compose, int response) {
        this.compose = compose;
        this.response = response;
    }

    @Override
    public void onMessageLoaded(EmailContent$Message message, EmailContent$Body body) {
        compose.setupAddressViews(message, compose.mAccount, false);
        compose.mSubjectView.setText(message.mSubject);
        compose.mDraftMessage.mMeetingInfo = message.mMeetingInfo;
        compose.mDraftMessage.mSourceKey = message.mId;
        // The meeting answer (1 accept, 2 decline, 3 tentative) is kept as Utility.getTypeFromFlags reads it back
        compose.mDraftMessage.mFlags |= response == 1 ? 0x40 : response == 2 ? 0x100 : 0x80;
        compose.focusInitialField();
    }

    @Override
    public void onLoadFailed() {
        Utility.showToast(compose, R.string.message_open_failed);
        compose.finish();
    }
}
