// Stand-in for the maker's task app contract (not served), com.teltario.contract.TaskContract: the
// task app's provider authority. Its tables are TaskContract$Accounts, $Mailbox, $TaskInfo and
// $SyncState; com.teltario.task.TaskProvider stands in for the provider.
package com.teltario.contract;

import android.net.Uri;

public final class TaskContract {
    public static final String AUTHORITY = "com.teltario.task";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private TaskContract() {
    }
}
