/*
 * Immutable pair of an account id and a mailbox id; the message checker sets both to -1 on
 * failure.
 */
package com.android.email.activity;

class MoveMessageToActivity$IdContainer {
    final long mAccountId;
    final long mailboxId;

    MoveMessageToActivity$IdContainer(long accountId, long mailboxId) {
        this.mAccountId = accountId;
        this.mailboxId = mailboxId;
    }
}
