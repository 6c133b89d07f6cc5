package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasSyncService;
import com.android.exchange.ExchangeService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Syncs one Exchange folder with the provider that keeps its items: writes the options and the
 * local changes of a Sync request, and reads its response.
 */
public abstract class AbstractSyncAdapter {
    /** Holds a slot in a batch for an operation known later. */
    public static final AbstractSyncAdapter$Operation EMPTY_OPERATION = new AbstractSyncAdapter$Operation(null);

    public final EasSyncService service;
    public final Context mContext;
    public final Account account;
    public final Mailbox mailbox;
    /** The system account the items' provider knows this account by. */
    public final android.accounts.Account androidAccount;

    public AbstractSyncAdapter(EasSyncService service) {
        this.service = service;
        mContext = service.mContext;
        account = service.mAccount;
        mailbox = service.mMailbox;
        androidAccount = new android.accounts.Account(account.mEmailAddress, "com.teltario.email");
    }

    public abstract void writeSyncOptions(Double protocolVersion, Serializer s, boolean initialSync) throws IOException;

    /** Writes the Commands of the request; true when there is more to send. */
    public abstract boolean sendLocalChanges(Serializer s) throws IOException;

    /** After a response: the sent changes are done. */
    public abstract void cleanup();

    /** True when the server has more. */
    public abstract boolean parseResponse(InputStream in) throws CommandStatusException;

    /** Removes every item of the folder. */
    public abstract void wipe();

    public abstract String getFolderName();

    public abstract boolean isAutoSyncEnabled();

    public String getSyncKey() {
        return mailbox.mSyncKey == null ? "0" : mailbox.mSyncKey;
    }

    /** Keeps the key the server gave, in the folder's Mailbox row. */
    public void saveSyncKey(String syncKey, boolean inCommands) {
        mailbox.mSyncKey = syncKey;
        ContentValues values = new ContentValues();
        values.put("syncKey", syncKey);
        EmailContent.update(mContext, Mailbox.CONTENT_URI, mailbox.mId, values);
    }

    /** Called after each command of a response; a stopped sync reads no further. */
    public void finishCommand() {
        if (service.isStopped()) {
            throw new Parser.EasParserException("The sync of " + getFolderName() + " was stopped").unchecked();
        }
    }

    /** The results, or null when the provider refused the batch. */
    public ContentProviderResult[] applyBatch(String authority, AbstractSyncAdapter$Operations operations) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (AbstractSyncAdapter$Operation operation : operations) {
            if (operation.mBuilder != null) {
                batch.add(operation.mBuilder.build());
            }
        }
        try {
            return mContext.getContentResolver().applyBatch(authority, batch);
        } catch (RemoteException e) {
            log("Batch refused: " + e);
        } catch (OperationApplicationException e) {
            log("Batch refused: " + e);
        }
        return null;
    }

    /** Applies the operations so far, tells the uri's observers, and starts a new batch. */
    public void applyAndNotify(AbstractSyncAdapter$Operations operations, Uri notifyUri) {
        operations.mResults = applyBatch(notifyUri.getAuthority(), operations);
        operations.clear();
        mContext.getContentResolver().notifyChange(notifyUri, null);
    }

    /** Of the rows that share a server id, keeps the first and deletes the others. */
    public void deduplicate(Uri uri, String idColumn, String syncIdColumn, String selection, String[] selectionArgs) {
        Cursor c = mContext.getContentResolver().query(uri, new String[] {idColumn, syncIdColumn},
                selection, selectionArgs, idColumn);
        if (c == null) {
            return;
        }
        HashSet<String> seen = new HashSet<String>();
        try {
            while (c.moveToNext()) {
                String syncId = c.getString(1);
                if (syncId != null && !seen.add(syncId)) {
                    mContext.getContentResolver().delete(uri, idColumn + "=?", new String[] {c.getString(0)});
                }
            }
        } finally {
            c.close();
        }
    }

    void log(String message) {
        ExchangeService.log(getClass().getSimpleName(), message);
    }

    void log(String first, String second) {
        log(first + second);
    }
}
