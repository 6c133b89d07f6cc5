package com.android.email.mail;

import android.content.Context;
import android.os.Bundle;

import com.android.email.activity.setup.AccountSetupIncoming;
import com.android.email.mail.store.ExchangeStore;
import com.android.email.mail.store.ImapStore;
import com.android.email.mail.store.Pop3Store;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Store is the access point for an email message store.  No specific protocol is defined here;
 * implementations are registered per protocol.
 */
public abstract class Store {

    public String storeName;
    public String storeDescription;
    /**
     * Stays null until a subclass or caller assigns it.
     */
    public Transport transport = null;
    
    protected Account account;
    protected Context mContext;

    /**
     * The base store has no folders. Callers must handle null from both methods.
     */
    public Folder getFolder(String name) throws MessagingException {
        return null;
    }

    public Folder[] getFolders() throws MessagingException {
        return null;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Returns the setup activity class that can be used to validate and/or configure the settings
     * for the store.
     * @return the setup activity class name
     */
    public Class getSetupActivity() {
        return AccountSetupIncoming.class;
    }

    public Bundle getExtras(Context context, String key, String value) {
        return null;
    }

    /**
     * Maps a protocol string to its store class. Each class must declare a static
     * newInstance(Account, Context), which createStore finds by reflection.
     */
    static final HashMap storeClasses = new HashMap();

    static {
    	storeClasses.put("eas", ExchangeStore.class);
    	storeClasses.put("imap", ImapStore.class);
    	storeClasses.put("pop3", Pop3Store.class);
    }
    
    /**
     * Keyed by HostAuth, so cache hits depend on HostAuth equals and hashCode.
     */
    @VisibleForTesting
    static final HashMap sStores
            = new HashMap<HostAuth, Store>();

    /**
     * Get an instance of a mail store.  Stores of non-temporary accounts are cached by their
     * HostAuth; a cached store that belongs to another account is removed and a new Store is
     * constructed.
     * @param account The account of which the store consists
     * @param context The context for the Store
     * @throws MessagingException
     */
    public static synchronized Store getStore(Account account, Context context)
            throws MessagingException {
        // Cached stores receive the application context, so they do not hold a shorter-lived
        // context.
        final Context appContext = context.getApplicationContext();
        Store store;
        final HostAuth host = account.getRecvAuth(appContext);
        // An account without a HostAuth yields null, not an exception.
        if (host == null) return null;
        if (account.isTemporary()) {
            // Never cache accounts that are temporary
            return createStore(account, appContext, false);
        } else {
            store = (Store) sStores.get(host);
            if (store != null && store.account.mId != account.mId) {
                // The cached store belongs to another account; drop it
                removeStore(account, appContext);
                store = null;
            }
            if (store == null) {
                store = createStore(account, appContext, true);
            } else {
                // Points the cached store at the caller's Account object, so later reads see its
                // current fields.
                store.account = account;
            }
            return store;
        }
    }

    /**
     * Create a new Store for this account through the static newInstance(Account, Context) of
     * the store class registered for its protocol.
     */
    private static synchronized Store createStore(Account account, Context context, boolean cache)
            throws MessagingException {
        final Context appContext = context.getApplicationContext();
        HostAuth host = account.getRecvAuth(context);

        try {
            Class storeClass = (Class) storeClasses.get(host.mProtocol);
            // A protocol missing from storeClasses gives a null class here. The resulting
            // exception is caught below and logged as an unknown store.
            Method newInstance = storeClass.getMethod("newInstance",
                    new Class[] { Account.class, Context.class });
            Store store = (Store) newInstance.invoke(null, new Object[] { account, appContext });
            // Don't cache temporary accounts or unsaved host auths
            if (host.mId != -1 && !account.isTemporary()) {
                sStores.put(host, store);
            }
            return store;
        } catch (Exception e) {
            String name;
            Class storeClass = (Class) storeClasses.get(host.mProtocol);
            if (storeClass != null) {
                name = storeClass.getName();
            } else {
                name = "<Unknown Store " + host.mProtocol + ">";
            }
                EmailLog.d("MailClient", 
                        String.format("exception %s invoking method %s#newInstance(Account, Context) for %s",
                            new Object[] { e.toString(), name, account.mDisplayName }));
            throw new MessagingException("Can't instantiate Store for " + account.mDisplayName);
        }
    }

    /**
     * @return A bundle with configuration information, or null if none supported.
     */
    public abstract Bundle getStoreInfo() throws MessagingException;

    /**
     * Can be overridden by implementers.
     */
    public boolean supportsSync() {
        return true;
    }

    /**
     * Removes the cached store for this account's HostAuth.
     */
    public static synchronized Store removeStore(Account account, Context context) {
        // Reloads the HostAuth by the account's receive key. Removal works only if it equals the
        // cached key.
        HostAuth host = HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeyRecv);
        return (Store) sStores.remove(host);
    }

    /**
     * @param mailbox The current mailbox to configure.
     * @param accountKey The current account key.
     * @param mailboxPath the pathname of the remote mailbox.
     * @param delimeter The pathname separator character
     * @param isInbox Whether or not the mailbox is an inbox
     * @param type The type of mailbox which this code should ensure exists.
     */
    protected static void configureMailbox(Mailbox mailbox, long accountKey, String mailboxPath,
            char delimeter, boolean isInbox, int type) {
        mailbox.mAccountKey = accountKey;
        mailbox.mDelimiter = delimeter;
        // Keeps the last path segment, so "Parent/Child" with '/' gives "Child". A delimiter at
        // index 0 keeps the whole path, so "/Drafts" stays "/Drafts".
        int lastDelimeter = mailboxPath.lastIndexOf(delimeter);
        mailbox.mDisplayName = (lastDelimeter > 0) ?
                mailboxPath.substring(lastDelimeter + 1) : mailboxPath;
        if (isInbox) {
            // holds mail and accepts moved mail
            mailbox.mFlags = 24;
        }
        mailbox.mFlagVisible = true;
        mailbox.mServerId = mailboxPath;
        mailbox.mType = type;
        // Cap the sync limit
        if (mailbox.mVisibleLimit > 1000) {
            mailbox.mVisibleLimit = 1000;
        }
    }
}
