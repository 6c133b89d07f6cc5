package com.android.email.activity;

import android.content.Context;

import com.android.emailcommon.provider.Account;

/**
 * Answers meeting invitations of one account. Only an Exchange server takes an answer; for any
 * other account the answer is kept on the message alone.
 */
public class MessageViewFragmentBase2$MeetingResponder {
    private final boolean localOnly;

    public MessageViewFragmentBase2$MeetingResponder(Context context, long accountId) {
        Account account = Account.restoreAccountWithId(context, accountId);
        localOnly = account == null || !account.isEasAccount(context);
    }

    public boolean isLocalOnly() {
        return localOnly;
    }
}
