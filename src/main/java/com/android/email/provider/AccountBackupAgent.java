/*
 * Backs up each account as a marshalled Parcel keyed by its email address, and on restore brings
 * back only entries whose address no local account has. onBackup loads both HostAuths onto the
 * account before writing it, so that onRestore finds the server settings in mHostAuthRecv and
 * mHostAuthSend. Each restored account is rebuilt from its Parcel and saved as a new row.
 */
package com.android.email.provider;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;

/**
 * The app's backup agent (the manifest names it): the system calls it after AccountBackupRestore
 * told it the accounts changed. Each account is kept, with its server settings, under its
 * address; a restore brings back the accounts the device doesn't have yet.
 */
public class AccountBackupAgent extends BackupAgent {
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        for (long id : EmailContent.getIds(this, Account.CONTENT_URI, null, null, null)) {
            Account account = Account.restoreAccountWithId(this, id);
            // Skips an account that can no longer be loaded by its id.
            if (account == null) {
                continue;
            }
            account.mHostAuthRecv = HostAuth.restoreHostAuthWithId(this, account.mHostAuthKeyRecv);
            account.mHostAuthSend = HostAuth.restoreHostAuthWithId(this, account.mHostAuthKeySend);
            Parcel parcel = Parcel.obtain();
            try {
                account.writeToParcel(parcel, 0);
                byte[] bytes = parcel.marshall();
                // The key is the address, which onRestore matches against existing accounts. The
                // header also gives the byte length of the data that follows.
                data.writeEntityHeader(account.mEmailAddress, bytes.length);
                data.writeEntityData(bytes, bytes.length);
            } finally {
                parcel.recycle();
            }
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        while (data.readNextHeader()) {
            byte[] bytes = new byte[data.getDataSize()];
            data.readEntityData(bytes, 0, bytes.length);
            // Skips an entry when an account with the same address already exists, so restoring
            // twice adds no duplicates.
            if (EmailContent.count(this, Account.CONTENT_URI, "emailAddress=?",
                    new String[] {data.getKey()}) > 0) {
                continue;
            }
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(bytes, 0, bytes.length);
                // Rewinds the Parcel, since unmarshall leaves its position at the end; this lets
                // the Account constructor read from the start.
                parcel.setDataPosition(0);
                Account account = new Account(parcel);
                // Saved anew here, with new ids for it and its server settings
                account.mId = EmailContent.NOT_SAVED;
                for (HostAuth auth : new HostAuth[] {account.mHostAuthRecv, account.mHostAuthSend}) {
                    if (auth != null) {
                        auth.mId = EmailContent.NOT_SAVED;
                    }
                }
                // The policy key is an id from the backed-up database. Clearing it, and mPolicy,
                // keeps the saved account from pointing at an unrelated row here.
                account.mPolicy = null;
                account.mPolicyKey = 0;
                account.save(this);
            } finally {
                parcel.recycle();
            }
        }
    }
}
