package com.android.email;

import com.android.emailcommon.mail.MessagingException;

/**
 * Hears about refreshes. mailboxId is -1 for a mailbox-list refresh. status is "0" when a
 * refresh starts and "100" when it ends well.
 */
public interface RefreshManager$Listener {
    public void onRefreshStatus(long accountId, long mailboxId, String status);

    public void onRefreshError(long accountId, long mailboxId, MessagingException error);
}
