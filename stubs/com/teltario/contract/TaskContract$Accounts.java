// Stand-in for the maker's task app contract (not served), com.teltario.contract.TaskContract$Accounts:
// the table of the task app's accounts (account_name, account_type, dirty, deleted, sync_task, account_color).
package com.teltario.contract;

import android.net.Uri;

public final class TaskContract$Accounts {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(TaskContract.AUTHORITY_URI, "accounts");

    private TaskContract$Accounts() {
    }
}
