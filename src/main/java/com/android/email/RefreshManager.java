package com.android.email;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Starts refreshes of mailbox lists, message lists and outboxes through the Controller, keeps
 * which are running and when each last ended well, and tells its listeners. Used on the UI
 * thread; the Controller's results come back there too.
 */
public class RefreshManager {
    private static RefreshManager sInstance;

    private final Controller mController;
    private final Clock mClock;
    private final ArrayList<RefreshManager$Listener> mListeners =
            new ArrayList<RefreshManager$Listener>();

    /** Accounts whose mailbox list is refreshing, and when each last refreshed well. */
    final HashSet<Long> mMailboxListRefreshing = new HashSet<Long>();
    final HashMap<Long, Long> mMailboxListLastRefresh = new HashMap<Long, Long>();
    /** Mailboxes whose message list is refreshing, and when each last refreshed well. */
    final HashSet<Long> mMessageListRefreshing = new HashSet<Long>();
    final HashMap<Long, Long> mMessageListLastRefresh = new HashMap<Long, Long>();
    /** Accounts whose outbox is being sent. */
    final HashSet<Long> mOutboxRefreshing = new HashSet<Long>();
    /** Mailbox id to account id for the running message-list refreshes. */
    private final HashMap<Long, Long> mMailboxAccounts = new HashMap<Long, Long>();
    private final Context mContext;

    RefreshManager(Context context, Controller controller, Clock clock, Handler handler) {
        mContext = context.getApplicationContext();
        mController = controller;
        mClock = clock;
        mController.addResultCallback(
                new ControllerResultUiThreadWrapper(handler, new RefreshManager$ControllerResult(this)));
    }

    public static synchronized RefreshManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RefreshManager(context, Controller.getInstance(context),
                    Clock.INSTANCE, new Handler(Looper.getMainLooper()));
        }
        return sInstance;
    }

    public void registerListener(RefreshManager$Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        mListeners.add(listener);
    }

    public void unregisterListener(RefreshManager$Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isMailboxListRefreshing(long accountId) {
        return mMailboxListRefreshing.contains(accountId);
    }

    public boolean isMessageListRefreshing(long mailboxId) {
        return mMessageListRefreshing.contains(mailboxId);
    }

    public boolean isMailboxRefreshing(long mailboxId) {
        return isMessageListRefreshing(mailboxId);
    }

    /** True while anything of the account refreshes: its mailbox list, a mailbox or its outbox. */
    public boolean isRefreshing(long accountId) {
        return mMailboxListRefreshing.contains(accountId) || mOutboxRefreshing.contains(accountId)
                || mMailboxAccounts.containsValue(accountId);
    }

    public long getLastMailboxListRefreshTime(long accountId) {
        Long time = mMailboxListLastRefresh.get(accountId);
        return time == null ? 0 : time;
    }

    public long getLastMessageListRefreshTime(long mailboxId) {
        Long time = mMessageListLastRefresh.get(mailboxId);
        return time == null ? 0 : time;
    }

    /** When the account's inbox last refreshed well, 0 if never. */
    public long getLastInboxRefreshTime(long accountId) {
        return getLastMessageListRefreshTime(
                Mailbox.findMailboxOfType(mContext, accountId, 0));
    }

    /** Starts a refresh of the account's mailbox list; false when one is running already. */
    public boolean refreshMailboxList(long accountId) {
        if (!mMailboxListRefreshing.add(accountId)) {
            return false;
        }
        notifyStatus(accountId, -1, "0");
        mController.updateMailboxList(accountId);
        return true;
    }

    /** Starts a refresh of a mailbox's messages; false when one is running already. */
    public boolean refreshMessageList(long accountId, long mailboxId, boolean userRequest) {
        if (!mMessageListRefreshing.add(mailboxId)) {
            return false;
        }
        mMailboxAccounts.put(mailboxId, accountId);
        notifyStatus(accountId, mailboxId, "0");
        mController.updateMailbox(accountId, mailboxId, userRequest);
        return true;
    }

    public boolean refreshMailbox(long mailboxId, long accountId, boolean userRequest) {
        return refreshMessageList(accountId, mailboxId, userRequest);
    }

    /** Fetches more of a mailbox's older messages; false when it is refreshing already. */
    public boolean loadMoreMessages(long accountId, long mailboxId) {
        if (!mMessageListRefreshing.add(mailboxId)) {
            return false;
        }
        mMailboxAccounts.put(mailboxId, accountId);
        notifyStatus(accountId, mailboxId, "0");
        mController.loadMoreMessages(mailboxId);
        return true;
    }

    /** Starts sending the account's outbox; false when it is being sent already. */
    public boolean sendPendingMessages(long accountId) {
        if (!mOutboxRefreshing.add(accountId)) {
            return false;
        }
        notifyStatus(accountId, -1, "0");
        mController.sendPendingMessages(accountId);
        return true;
    }

    /** Refreshes the inbox of the account, after its outbox is sent. */
    public void refreshAccount(long accountId) {
        sendPendingMessages(accountId);
        long inboxId = Mailbox.findMailboxOfType(mContext, accountId, 0);
        if (inboxId != -1) {
            refreshMessageList(accountId, inboxId, true);
        } else {
            refreshMailboxList(accountId);
        }
    }

    /** Refreshes every account's inbox. */
    public void refreshAllMailboxes() {
        Cursor c = mContext.getContentResolver().query(Account.CONTENT_URI,
                new String[] { "_id" }, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                refreshAccount(c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    /** A refresh ended (progress 100) or failed: the state is updated and listeners are told. */
    void onRefreshDone(HashSet<Long> refreshing, HashMap<Long, Long> lastRefresh, long key,
            long accountId, long mailboxId, MessagingException result, int progress) {
        if (result == null && progress < 100) {
            return;
        }
        refreshing.remove(key);
        if (refreshing == mMessageListRefreshing) {
            mMailboxAccounts.remove(key);
        }
        if (result == null) {
            if (lastRefresh != null) {
                lastRefresh.put(key, mClock.getTime());
            }
            notifyStatus(accountId, mailboxId, "100");
        } else {
            for (RefreshManager$Listener l : new ArrayList<RefreshManager$Listener>(mListeners)) {
                l.onRefreshError(accountId, mailboxId, result);
            }
        }
    }

    private void notifyStatus(long accountId, long mailboxId, String status) {
        for (RefreshManager$Listener l : new ArrayList<RefreshManager$Listener>(mListeners)) {
            l.onRefreshStatus(accountId, mailboxId, status);
        }
    }
}
