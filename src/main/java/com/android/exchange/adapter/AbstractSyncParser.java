package com.android.exchange.adapter;

import android.content.ContentResolver;
import android.content.Context;

import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasSyncService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the response to a Sync request for one folder: keeps the new sync key, hands the
 * server's commands and the answers to our changes to the subclass, and commits them.
 */
public abstract class AbstractSyncParser extends Parser {
    protected final AbstractSyncAdapter mAdapter;
    protected final EasSyncService mService;
    protected final Context mContext;
    protected final ContentResolver mContentResolver;
    protected final Mailbox mMailbox;

    public AbstractSyncParser(InputStream in, AbstractSyncAdapter adapter) {
        super(in);
        mAdapter = adapter;
        mService = adapter.service;
        mContext = adapter.mContext;
        mContentResolver = mContext.getContentResolver();
        mMailbox = adapter.mailbox;
    }

    /** Reads the Commands element. */
    public abstract void parseSyncCommands();

    /** Reads the Responses element. */
    public abstract void parseSyncResponses();

    /** Writes what was read; true when it was written. */
    protected abstract boolean commit() throws IOException;

    /** True when the server has more for the folder. */
    @Override
    public boolean parse() throws CommandStatusException {
        boolean moreAvailable = false;
        if (nextTag(0) != 5) {
            throw new EasParserException(this).unchecked();
        }
        while (nextTag(0) != END) {
            switch (tag) {
                case 28:    // Collections
                case 15:    // Collection
                    break;
                case 14:    // Status
                    int status = getValueInt();
                    if (status == 3) {
                        // The server forgot our sync key: start over
                        mAdapter.wipe();
                        mAdapter.saveSyncKey("0", false);
                        moreAvailable = true;
                    } else if (status != 1) {
                        throw new CommandStatusException(status);
                    }
                    break;
                case 11:    // SyncKey
                    String syncKey = getValue();
                    // The first key only opens the folder; its items come with the next request
                    if (mAdapter.getSyncKey().equals("0")) {
                        moreAvailable = true;
                    }
                    mAdapter.saveSyncKey(syncKey, true);
                    break;
                case 22:    // Commands
                    parseSyncCommands();
                    break;
                case 6:     // Responses
                    parseSyncResponses();
                    break;
                case 20:    // MoreAvailable
                    moreAvailable = true;
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        try {
            commit();
        } catch (IOException e) {
            throw new EasParserException(e).unchecked();
        }
        return moreAvailable;
    }
}
