/*
 * Runs a task sync: it checks that tasks are supported, looks for dirty task rows for the account,
 * finds the account's email record by address, and asks ExchangeService to sync each matching
 * mailbox. A mailbox is synced only if its sync key shows it has left its initial state. Upload
 * requests with nothing dirty stop early. A request carrying update_settings_synced_time only
 * writes a log line.
 */
package com.android.exchange;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.android.email.utils.TaskUtilities;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.teltario.contract.TaskContract$TaskInfo;

import java.util.HashSet;

class TaskSyncAdapterService$SyncAdapterImpl extends AbstractThreadedSyncAdapter {
    private Context mContext;
    private ContentResolver mContentResolver;

    public TaskSyncAdapterService$SyncAdapterImpl(Context context) {
        super(context, true);
        this.mContext = context;
        this.mContentResolver = this.mContext.getContentResolver();
    }

    /**
     * Collects the mailbox_id of every dirty task row for this account name. onPerformSync only
     * checks whether the set is empty, and a null cursor yields an empty set.
     */
    private HashSet<Long> loadDirtyTaskIds(String username) {
        HashSet<Long> ids = new HashSet();
        Cursor c = this.mContentResolver.query(TaskContract$TaskInfo.CONTENT_URI, TaskSyncAdapterService.taskMailboxIdProjection, "dirty=1 AND account_name=?", new String[]{username}, null);
        if (c != null) {
            try {
                for (boolean hasNext = c.moveToNext(); hasNext; hasNext = c.moveToNext()) {
                    ids.add(Long.valueOf(c.getLong(0)));
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Looks up the email account whose emailAddress equals the system account name, passing -1 as
     * the default that onPerformSync reads as no matching account.
     */
    private long findAccountId(Account account) {
        return Utility.queryLongWithDefault(this.mContext, com.android.emailcommon.provider.Account.CONTENT_URI, EmailContent.ID_PROJECTION, "emailAddress=?", new String[]{account.name}, null, 0, Long.valueOf(-1L));
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // This flag short-circuits the whole sync, so no mailbox is touched.
        if (extras.getBoolean("update_settings_synced_time")) {
            TaskSyncAdapterService.log("Update synced time in Settings.");
        } else if (com.android.emailcommon.utility.TaskUtilities.supportTask(this.mContext)) {
            boolean accountExistsInTasks = TaskUtilities.accountExistsInTasks(this.mContext, account);
            HashSet<Long> ids = loadDirtyTaskIds(account.name);
            // All three must hold to skip. An upload request with dirty rows, or one for an
            // account the task provider does not yet know, still goes on to request mailbox syncs.
            if (extras.getBoolean("upload") && ids.isEmpty() && accountExistsInTasks) {
                TaskSyncAdapterService.log("No changes for " + account.name);
                return;
            }
            long id = findAccountId(account);
            if (id != -1) {
                Cursor c = this.mContentResolver.query(Mailbox.CONTENT_URI, TaskSyncAdapterService.mailboxProjection, "accountKey=? AND type=67", new String[]{Long.toString(id)}, null);
                if (c != null) {
                    try {
                        for (boolean hasNext = c.moveToNext(); hasNext; hasNext = c.moveToNext()) {
                            // Logs once per sync, on the first matching mailbox, not once for each
                            // row.
                            if (c.isFirst()) {
                                TaskSyncAdapterService.log("Upload sync requested for " + account.name);
                            }
                            // Only mailboxes that already have a sync key can be synced
                            String syncKey = c.getString(1);
                            if (syncKey == null || syncKey.equals("0")) {
                                TaskSyncAdapterService.log("Can't sync; mailbox in initial state");
                            } else {
                                ExchangeService.requestMailboxSync(c.getLong(0), 0);
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }
    }
}
