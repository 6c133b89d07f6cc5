package com.android.email.activity;

/**
 * Told when the user picks a mailbox in the mailbox list.
 */
public interface MailboxListFragment$Callback {
    void onMailboxSelected(long accountId, long mailboxId);
}
