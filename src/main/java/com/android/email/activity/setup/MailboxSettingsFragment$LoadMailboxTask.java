/*
 * Loads the mailbox with the given id on a background thread and stores it in the owning
 * fragment's fields, followed by its account and that account's receive protocol. On completion it
 * either lets the fragment fill its preferences or finishes the activity when either record is
 * missing. The task registers with the fragment's tracker, so the fragment's onDestroy can cancel
 * it.
 */
package com.android.email.activity.setup;

import android.app.Activity;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;

/**
 * Loads the Mailbox and (if needed) Account from the database, off the main thread.
 */
class MailboxSettingsFragment$LoadMailboxTask extends EmailAsyncTask<Void, Void, Void> {
    final MailboxSettingsFragment fragment;
    private final long mailboxId;

    public MailboxSettingsFragment$LoadMailboxTask(MailboxSettingsFragment fragment, long mailboxId) {
        super(fragment.asyncTracker);
        this.fragment = fragment;
        this.mailboxId = mailboxId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Activity a = fragment.getActivity();
        fragment.mailbox = Mailbox.restoreMailboxWithId(a, this.mailboxId);
        // An account key of -1 means there is no owning account. Account and protocol then stay
        // null, which onSuccess treats as fatal.
        if (fragment.mailbox != null && fragment.mailbox.mAccountKey != -1L) {
            fragment.account = Account.restoreAccountWithId(a, fragment.mailbox.mAccountKey);
            if (fragment.account != null) {
                fragment.protocol = fragment.account.getRecvAuth(a).mProtocol;
            }
        }
        return null;
    }

    @Override
    protected void onSuccess(Void result) {
        if (fragment.account == null || fragment.mailbox == null) {
            // The mailbox and/or account is missing - this is a fatal error
            fragment.getActivity().finish();
        } else {
            fragment.updateUi();
        }
    }
}
