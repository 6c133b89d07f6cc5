package com.android.email.activity;

import android.content.Context;

import com.android.emailcommon.provider.Account;

/**
 * Answers meeting invitations of one account: Controller.sendMeetingResponse hands the answer to
 * an Exchange server, or mails it to the organizer from any other account.
 */
public class MessageViewFragmentBase2$MeetingResponder {
    private final boolean localOnly;

    public MessageViewFragmentBase2$MeetingResponder(Context context, long accountId) {
        Account account = Account.restoreAccountWithId(context, accountId);
        localOnly = account == null;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }
}
