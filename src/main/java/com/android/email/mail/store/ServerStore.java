package com.android.email.mail.store;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.OAuth2Credential;

import jakarta.mail.Session;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A store on an IMAP or POP3 server, reached through Jakarta Mail with the account's incoming
 * HostAuth: one connection, opened on first use and again after it drops.
 */
public abstract class ServerStore extends Store {
    private final String mProtocol;
    private jakarta.mail.Store mStore;

    ServerStore(Account account, Context context, String protocol) {
        this.account = account;
        this.mContext = context;
        mProtocol = protocol;
    }

    /** Session settings for a server of this protocol ("imap", "pop3" or "smtp"). */
    public static Properties sessionProperties(String protocol, HostAuth host) {
        Properties props = new Properties();
        String p = "mail." + protocol + ".";
        props.put(p + "connectiontimeout", "15000");
        props.put(p + "timeout", "30000");
        // IMAP: reading a message's content leaves its \Seen flag as the server has it.
        props.put(p + "peek", "true");
        if ((host.mFlags & HostAuth.FLAG_SSL) != 0) {
            props.put(p + "ssl.enable", "true");
        } else if ((host.mFlags & HostAuth.FLAG_TLS) != 0) {
            props.put(p + "starttls.enable", "true");
            props.put(p + "starttls.required", "true");
        }
        if ((host.mFlags & HostAuth.FLAG_TRUST_ALL) != 0) {
            props.put(p + "ssl.trust", "*");
            props.put(p + "ssl.checkserveridentity", "false");
        }
        return props;
    }

    /**
     * The secret a login sends: the password, or with an OAuth2 sign-in the credential's access
     * token, which the properties then offer through XOAUTH2.
     */
    public static String loginSecret(Context context, String protocol, HostAuth host,
            Properties props) {
        OAuth2Credential credential = host.getCredential(context);
        if (credential == null) {
            return host.mPassword;
        }
        props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        return credential.mAccessToken;
    }

    synchronized jakarta.mail.Store connect() throws MessagingException {
        if (mStore != null && mStore.isConnected()) {
            return mStore;
        }
        HostAuth host = account.getRecvAuth(mContext);
        if (host == null) {
            throw new MessagingException("No server settings for " + account.mDisplayName);
        }
        try {
            Properties props = sessionProperties(mProtocol, host);
            String secret = loginSecret(mContext, mProtocol, host, props);
            jakarta.mail.Store store = Session.getInstance(props).getStore(mProtocol);
            store.connect(host.mAddress, host.mPort, host.mLogin, secret);
            mStore = store;
            return store;
        } catch (jakarta.mail.AuthenticationFailedException e) {
            // Type 5: the server refused the login.
            throw new MessagingException(5, e.toString(), e);
        } catch (jakarta.mail.MessagingException e) {
            // Type 1: the server could not be reached or the connection broke.
            throw new MessagingException(1, e.toString(), e);
        }
    }

    abstract Folder newFolder(jakarta.mail.Folder folder);

    @Override
    public Folder getFolder(String name) throws MessagingException {
        try {
            return newFolder(connect().getFolder(name));
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.toString(), e);
        }
    }

    @Override
    public Folder[] getFolders() throws MessagingException {
        try {
            jakarta.mail.Folder[] list = connect().getDefaultFolder().list("*");
            ArrayList<Folder> folders = new ArrayList<Folder>();
            for (jakarta.mail.Folder f : list) {
                if ((f.getType() & jakarta.mail.Folder.HOLDS_MESSAGES) != 0) {
                    folders.add(newFolder(f));
                }
            }
            return folders.toArray(new Folder[folders.size()]);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.toString(), e);
        }
    }

    /** Opens a connection to check the settings; the Bundle tells the protocol. */
    @Override
    public Bundle getStoreInfo() throws MessagingException {
        connect();
        Bundle bundle = new Bundle();
        bundle.putString("protocol", mProtocol);
        return bundle;
    }

    /**
     * Reads the server's folders into the account's mailboxes: a folder not yet known gets a
     * mailbox, typed by its name; mailboxes whose folder is gone from the server are deleted.
     * Mailboxes without a server id (Outbox, local system mailboxes) are left alone.
     */
    public void updateMailboxList() throws MessagingException {
        Folder[] folders = getFolders();
        ArrayList<String> names = new ArrayList<String>();
        for (Folder folder : folders) {
            String path = folder.getName();
            names.add(path);
            if (findMailbox(path, "serverId=?") != -1) {
                continue;
            }
            int type = mailboxType(path, folder.getSeparator());
            if (type != 1) {
                // A local mailbox of this type made before (Sent, Trash) takes the server folder.
                long local = findMailbox(Integer.toString(type), "serverId IS NULL AND type=?");
                if (local != -1) {
                    ContentValues cv = new ContentValues();
                    cv.put("serverId", path);
                    mContext.getContentResolver().update(
                            ContentUris.withAppendedId(Mailbox.CONTENT_URI, local), cv, null, null);
                    continue;
                }
                if (Mailbox.findMailboxOfType(mContext, account.mId, type) != -1) {
                    // A second folder of a system type stays an ordinary mailbox.
                    type = 1;
                }
            }
            Mailbox mailbox = new Mailbox();
            configureMailbox(mailbox, account.mId, path, folder.getSeparator(), type == 0, type);
            // In the folder tree a subfolder hangs under its parent (listed before it); a top
            // folder has no parent (-1).
            int cut = path.lastIndexOf(folder.getSeparator());
            mailbox.mParentServerId = cut > 0 ? path.substring(0, cut) : null;
            mailbox.mParentKey = cut > 0 ? findMailbox(mailbox.mParentServerId, "serverId=?")
                    : Mailbox.NO_MAILBOX;
            mailbox.save(mContext);
        }
        Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                new String[] { "_id", "serverId" }, "accountKey=? AND serverId IS NOT NULL",
                new String[] { Long.toString(account.mId) }, null);
        try {
            while (c.moveToNext()) {
                if (!names.contains(c.getString(1))) {
                    mContext.getContentResolver().delete(Mailbox.CONTENT_URI, "_id=?",
                            new String[] { Long.toString(c.getLong(0)) });
                }
            }
        } finally {
            c.close();
        }
    }

    private long findMailbox(String arg, String selection) {
        Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI, new String[] { "_id" },
                "accountKey=? AND " + selection, new String[] { Long.toString(account.mId), arg },
                null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The mailbox type a folder name stands for: Inbox 0, Drafts 3, Sent 5, Trash 6, else 1. */
    static int mailboxType(String path, char separator) {
        String name = path.substring(path.lastIndexOf(separator) + 1).toLowerCase();
        if (path.equalsIgnoreCase("INBOX")) {
            return 0;
        } else if (name.equals("drafts") || name.equals("draft")) {
            return 3;
        } else if (name.equals("sent") || name.equals("sent items") || name.equals("sent mail")) {
            return 5;
        } else if (name.equals("trash") || name.equals("deleted items")
                || name.equals("deleted messages")) {
            return 6;
        }
        return 1;
    }
}
