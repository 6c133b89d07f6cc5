// Stand-in for the maker's task app contract (not served), com.teltario.contract.TaskContract$SyncState:
// the table of the sync adapters' state per account, as android.provider.SyncStateContract reads and writes it.
package com.teltario.contract;

import android.net.Uri;

public final class TaskContract$SyncState {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(TaskContract.AUTHORITY_URI, "syncstate");

    private TaskContract$SyncState() {
    }
}
