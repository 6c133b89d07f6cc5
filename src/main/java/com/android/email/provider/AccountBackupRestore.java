package com.android.email.provider;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * The accounts are kept by the system backup of the app's data: a change of them is reported
 * to the backup service, which then backs the app up.
 */
public class AccountBackupRestore {

    /** The accounts changed (such as a new sign-in token): the app's data is due for backup. */
    public static void backup(Context context) {
        new BackupManager(context).dataChanged();
    }
}
