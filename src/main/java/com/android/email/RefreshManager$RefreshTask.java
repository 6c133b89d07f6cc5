package com.android.email;

import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Base of the screens' refresh tasks: in the background it works out which mailboxes a refresh
 * of (account, mailbox) covers, and on the UI thread the subclass has them refreshed through
 * the RefreshManager. A real mailbox stands for itself; a combined mailbox (a negative id) for
 * the mailbox of its type in the account, or in every account for the combined account.
 */
public abstract class RefreshManager$RefreshTask extends EmailAsyncTask<Void, Void, Boolean> {
    protected final Context mContext;
    protected final long mAccountId;
    protected final long mMailboxId;
    protected final Clock mClock;
    protected final RefreshManager mRefreshManager;

    public RefreshManager$RefreshTask(EmailAsyncTask.Tracker tracker, Context context,
            long accountId, long mailboxId) {
        this(tracker, context, accountId, mailboxId, Clock.INSTANCE,
                RefreshManager.getInstance(context));
    }

    public RefreshManager$RefreshTask(EmailAsyncTask.Tracker tracker, Context context,
            long accountId, long mailboxId, Clock clock, RefreshManager refreshManager) {
        super(tracker);
        mContext = context.getApplicationContext();
        mAccountId = accountId;
        mMailboxId = mailboxId;
        mClock = clock;
        mRefreshManager = refreshManager;
    }

    /** The mailbox type a combined mailbox id stands for: drafts -5, outbox -6, else inbox. */
    static int combinedMailboxType(long mailboxId) {
        if (mailboxId == -5L) {
            return 3;
        } else if (mailboxId == -6L) {
            return 4;
        }
        return 0;
    }

    /** Account id to the id of the mailbox to refresh in it. */
    public static HashMap<Long, Long> getMailboxMap(Context context, long accountId,
            long mailboxId) {
        HashMap<Long, Long> map = new HashMap<Long, Long>();
        if (mailboxId >= 0) {
            Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
            if (mailbox != null && mailbox.mType < 64 && mailbox.mType != 3) {
                map.put(mailbox.mAccountKey, mailboxId);
            }
            return map;
        }
        int type = combinedMailboxType(mailboxId);
        ArrayList<Long> accounts = new ArrayList<Long>();
        // The combined account stands for all accounts
        if (accountId == 1152921504606846976L) {
            Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                    new String[] { "_id" }, null, null, null);
            try {
                while (c.moveToNext()) {
                    accounts.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        } else {
            accounts.add(accountId);
        }
        for (long id : accounts) {
            long box = Mailbox.findMailboxOfType(context, id, type);
            if (box != -1) {
                map.put(id, box);
            }
        }
        return map;
    }

    public static HashMap<Long, Long> getAccountMailboxMap(Context context, long accountId,
            long mailboxId) {
        return getMailboxMap(context, accountId, mailboxId);
    }

    /** The ids of the mailboxes a refresh of (account, mailbox) covers. */
    public static ArrayList<Long> getRefreshableMailboxIds(Context context, long accountId,
            long mailboxId) {
        return new ArrayList<Long>(getMailboxMap(context, accountId, mailboxId).values());
    }

    public static HashSet<Long> getMailboxIds(Context context, long accountId, long mailboxId) {
        return new HashSet<Long>(getMailboxMap(context, accountId, mailboxId).values());
    }

    /** The user is looking at the account: its count of new messages starts again from 0. */
    public static void updateAccountState(Context context, long accountId) {
        if (accountId != -1) {
            Utility.clearNewMessageCount(context, accountId);
        }
    }
}
