// Stand-in for the maker's task app contract (not served), com.teltario.contract.TaskContract$Mailbox:
// the table of the task folders of an account (mailbox_displayname, mailbox_parent_key, mailbox_deletable, sync_id, account_id, dirty, deleted, sync_key, sync_time).
package com.teltario.contract;

import android.net.Uri;

public final class TaskContract$Mailbox {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(TaskContract.AUTHORITY_URI, "mailbox");

    private TaskContract$Mailbox() {
    }
}
