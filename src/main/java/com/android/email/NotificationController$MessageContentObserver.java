/*
 * On each change it counts the unread messages in the watched mailboxes and fetches, newest first,
 * those above their mailbox's lastSeenMessageKey. The notification is posted again only when the
 * newest of them is above the highest lastNotifiedMessageKey of the watched mailboxes, or when
 * their number differs from the count kept for this account in the controller's
 * mLastAccountNotifications. With none it is cancelled and 0 is kept. After posting, the newest id
 * and the count are written to the mailbox of the newest message.
 */
package com.android.email;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.google.common.collect.ObjectArrays;

import java.util.Set;

/**
 * Watches the messages of one account's inbox (and the mailboxes watched with it). Unread
 * messages newer than the last one seen in their mailbox are "unseen"; when there are new ones,
 * or their number changed, the account's new-mail notification is posted again, and with none
 * it is taken down.
 */
class NotificationController$MessageContentObserver extends ContentObserver {
    /**
     * Read by index below: 0 is the message id and 1 its mailbox.
     */
    private static final String[] MESSAGE_PROJECTION = new String[]{"_id", "mailboxKey"};
    private final Context mContext;
    private final Set<Long> mMailboxIds;
    private final long mAccountId;

    NotificationController$MessageContentObserver(Handler handler, Context context, Set<Long> mailboxIds, long accountId) {
        super(handler);
        this.mContext = context;
        this.mMailboxIds = mailboxIds;
        this.mAccountId = accountId;
    }

    public void onChange(boolean selfChange) {
        NotificationController controller = NotificationController.getInstance(this.mContext);
        // The account on screen gets no new-mail notification
        if (controller.pendingAccountId == this.mAccountId || controller.pendingAccountId == 1152921504606846976L) {
            return;
        }
        // Slot 0 is the account for accountKey=?, then one slot per mailbox; mailboxes 5 and 7
        // give ["acct","5","7"].
        String[] args = new String[this.mMailboxIds.size() + 1];
        StringBuilder inMailboxes = new StringBuilder();
        // Highest lastNotifiedMessageKey over the watched mailboxes; starting at 0 means a mailbox
        // that cannot be loaded adds nothing.
        long lastNotifiedKey = 0;
        int i = 0;
        args[i++] = Long.toString(this.mAccountId);
        for (Long mailboxId : this.mMailboxIds) {
            // The first mailbox is written while i is 1, so it gets no comma; mailboxes 5 and 7
            // give "?,?".
            inMailboxes.append(i > 1 ? ",?" : "?");
            args[i++] = Long.toString(mailboxId);
            Mailbox mailbox = Mailbox.restoreMailboxWithId(this.mContext, mailboxId);
            if (mailbox != null) {
                lastNotifiedKey = Math.max(lastNotifiedKey, mailbox.mLastNotifiedMessageKey);
            }
        }
        String unread = "accountKey=? AND flagRead=0 AND mailboxKey IN (" + inMailboxes + ")";
        if (Preferences.getInstance(this.mContext).isVipNotificationFilterEnabled()) {
            // Only mail from the VIP group notifies
            unread += " AND " + EmailContent$Message.getVipSelection(this.mContext, false);
            // The VIP arguments go after the mailbox ids because the VIP clause comes after the IN
            // list in the text.
            args = ObjectArrays.concat(args, EmailContent$Message.getVipSelectionArgs(this.mContext), String.class);
        }
        // The subquery adds no placeholders, so the same args fit both the count and the query;
        // IFNULL makes a mailbox with no lastSeenMessageKey count every unread message.
        String where = unread + " AND _id>IFNULL((SELECT lastSeenMessageKey FROM Mailbox WHERE Mailbox._id=mailboxKey),0)";
        // All unread messages, seen or not; the cursor's count below is the unseen part of them.
        int messageTotal = EmailContent.count(this.mContext, EmailContent$Message.CONTENT_URI, unread, args);
        Cursor c = this.mContext.getContentResolver().query(EmailContent$Message.CONTENT_URI, MESSAGE_PROJECTION, where, args, "timeStamp DESC, _id DESC");
        // A null cursor leaves the notification and the kept count as they were.
        if (c == null) {
            return;
        }
        try {
            int unseenTotal = c.getCount();
            Integer lastCount = (Integer) controller.mLastAccountNotifications.get(Long.valueOf(this.mAccountId));
            // Keeping 0 means the next unseen message differs from the kept count and is posted.
            if (unseenTotal == 0 || !c.moveToFirst()) {
                NotificationController.notificationManager.cancel(controller.getNotificationId(this.mAccountId));
                controller.mLastAccountNotifications.put(Long.valueOf(this.mAccountId), Integer.valueOf(0));
                return;
            }
            long newestId = c.getLong(0);
            long newestMailboxId = c.getLong(1);
            // Skips only when nothing is newer and the count is the same; if the kept count was 3
            // and one message was read, 2 differs and the notification is posted again with 2.
            if (newestId <= lastNotifiedKey && lastCount != null && lastCount.intValue() == unseenTotal) {
                return;
            }
            // One mailbox opens that mailbox, several open the account
            int notificationcase = 2;
            // Starts at the second row; case 2 stays only if every row is in the newest message's
            // mailbox.
            while (c.moveToNext()) {
                if (c.getLong(1) != newestMailboxId) {
                    notificationcase = 3;
                    break;
                }
            }
            // The builder reads from the first row, the newest message.
            c.moveToFirst();
            NotificationCompat.Builder builder = controller.createNewMessageNotification(this.mAccountId, newestMailboxId, c, newestId, unseenTotal, messageTotal, notificationcase, where);
            if (builder != null) {
                NotificationController.notificationManager.notify(controller.getNotificationId(this.mAccountId), builder.build());
            }
            // The count is kept even when the builder is null, so the same state is not tried
            // again.
            controller.mLastAccountNotifications.put(Long.valueOf(this.mAccountId), Integer.valueOf(unseenTotal));
            ContentValues values = new ContentValues();
            values.put("lastNotifiedMessageKey", Long.valueOf(newestId));
            values.put("lastNotifiedMessageCount", Integer.valueOf(unseenTotal));
            // Written only to the newest message's mailbox; the maximum taken over all watched
            // mailboxes above makes this one record enough.
            this.mContext.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, newestMailboxId), values, null, null);
        } finally {
            // Runs on every return inside the try, so the cursor is closed on each path.
            c.close();
        }
    }
}
