package com.android.email.activity;

/**
 * Told which mailbox the user picked for the messages in a MoveMessageToDialog.
 */
public interface MoveMessageToDialog$Callback {
    void onMessagesMoved(long newMailboxId, long[] messageIds);
}
