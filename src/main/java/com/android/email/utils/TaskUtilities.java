package com.android.email.utils;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;

import com.teltario.contract.TaskContract$Accounts;

/**
 * What the task sync needs to know of the task app's data.
 */
public class TaskUtilities {
    private static final String[] ID_PROJECTION = { "_id" };

    /** Whether the task app already has a row for this account. */
    public static boolean accountExistsInTasks(Context context, Account account) {
        Cursor c = context.getContentResolver().query(TaskContract$Accounts.CONTENT_URI,
                ID_PROJECTION, "account_name=? AND account_type=?",
                new String[] {account.name, account.type}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }
}
