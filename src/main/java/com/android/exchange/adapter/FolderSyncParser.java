package com.android.exchange.adapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.email.Email;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.EasSyncService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a FolderSync response into the account's mailboxes: a folder added on the server gets a
 * mailbox of its type (a local mailbox of that type made before takes the folder), a deleted one
 * loses its mailbox, and the account keeps the new folder sync key.
 */
public class FolderSyncParser extends Parser {
    private final EasSyncService mService;
    private final Account mAccount;

    public FolderSyncParser(InputStream in, EasSyncService service) {
        super(in);
        mService = service;
        mAccount = service.mAccount;
    }

    /** The mailbox type of an Exchange folder type, or -1 for folders the app doesn't keep. */
    static int mailboxType(int folderType) {
        switch (folderType) {
            case 1: case 12: return 1;      // user folders of mail
            case 2: return 0;               // Inbox
            case 3: return 3;               // Drafts
            case 4: return 6;               // Deleted Items
            case 5: return 5;               // Sent Items
            case 7: case 15: return 67;     // tasks
            default: return -1;             // the Outbox is the app's own; calendar, contacts, notes
        }
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(0) != 470) {
            throw new EasParserException(this);
        }
        while (nextTag(0) != END) {
            if (tag == 460) {                               // Status
                int status = getValueInt();
                if (status == 9) {
                    // The server forgot our key: the next folder sync starts over
                    saveSyncKey("0");
                }
                if (status != 1) {
                    throw new IOException("FolderSync status " + status);
                }
            } else if (tag == 466) {                        // SyncKey
                saveSyncKey(getValue());
            } else if (tag == 463) {                        // Add
                addFolder();
            } else if (tag == 464) {                        // Delete
                deleteFolder();
            } else if (tag != 462) {                        // Changes
                skipTag();
            }
        }
        return true;
    }

    private void saveSyncKey(String key) {
        mAccount.mSyncKey = key;
        if (mAccount.mId > 0) {
            ContentValues cv = new ContentValues();
            cv.put("syncKey", key);
            mAccount.update(mService.mContext, cv);
        }
    }

    private void addFolder() {
        String serverId = null;
        String parentId = null;
        String name = null;
        int folderType = 0;
        while (nextTag(463) != END) {
            switch (tag) {
                case 456: serverId = getValue(); break;
                case 457: parentId = getValue(); break;
                case 455: name = getValue(); break;
                case 458: folderType = getValueInt(); break;
                default: skipTag(); break;
            }
        }
        int type = mailboxType(folderType);
        if (type < 0 || findMailbox("serverId=?", serverId) != -1) {
            return;
        }
        long local = type == 1 || type == 67 ? -1
                : Mailbox.findMailboxOfType(mService.mContext, mAccount.mId, type);
        if (local != -1) {
            ContentValues cv = new ContentValues();
            cv.put("serverId", serverId);
            cv.put("displayName", name);
            EmailContent.update(mService.mContext, Mailbox.CONTENT_URI, local, cv);
            return;
        }
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = mAccount.mId;
        mailbox.mServerId = serverId;
        mailbox.mParentServerId = "0".equals(parentId) ? null : parentId;
        mailbox.mDisplayName = name;
        mailbox.mType = type;
        mailbox.mDelimiter = '/';
        // Mail folders hold mail and take moved mail
        mailbox.mFlags = type == 67 ? 0 : 24;
        mailbox.mFlagVisible = type != 67;
        mailbox.save(mService.mContext);
        if (type == 67) {
            // Its first sync key comes from the Exchange service, which syncs task folders as it starts
            Email.startEwsService(mService.mContext);
        }
    }

    private void deleteFolder() {
        String serverId = null;
        while (nextTag(464) != END) {
            if (tag == 456) {
                serverId = getValue();
            } else {
                skipTag();
            }
        }
        long id = findMailbox("serverId=?", serverId);
        if (id != -1) {
            EmailContent.delete(mService.mContext, Mailbox.CONTENT_URI, id);
        }
    }

    private long findMailbox(String selection, String arg) {
        Cursor c = mService.mContentResolver.query(Mailbox.CONTENT_URI, new String[] { "_id" },
                "accountKey=? AND " + selection, new String[] { Long.toString(mAccount.mId), arg }, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
