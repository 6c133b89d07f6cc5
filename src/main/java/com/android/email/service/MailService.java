package com.android.email.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.SystemClock;

import com.android.email.Controller;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;

/**
 * The periodic mail check: an alarm wakes the service after the shortest sync interval of the
 * accounts, and the service asks the Controller to sync the inbox of each account that is due.
 * Accounts set to "never" or "push" (and EWS accounts, which ExchangeService syncs) are left out.
 */
public class MailService extends Service {
    private static final String TAG = "MailService";
    private static final String ACTION_CHECK_MAIL = "com.android.email.intent.action.MAIL_SERVICE_WAKEUP";
    private static final long MINUTE = 60 * 1000L;
    /** The inbox's last sync ends a little after the alarm that asked for it. */
    private static final long DUE_SLACK = MINUTE;
    private static final String[] SYNC_PROJECTION = new String[] {"_id", "syncInterval"};

    /** Sets the next mail check from the accounts' sync intervals, or cancels it if none has one. */
    public static void reschedule(Context context) {
        int shortest = 0;
        for (long[] account : checkedAccounts(context)) {
            if (shortest == 0 || account[1] < shortest) {
                shortest = (int) account[1];
            }
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, 0,
                new Intent(context, MailService.class).setAction(ACTION_CHECK_MAIL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (shortest == 0) {
            alarms.cancel(pi);
            EmailLog.d(TAG, "No account to check; mail check cancelled");
        } else {
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + shortest * MINUTE, pi);
            EmailLog.d(TAG, "Next mail check in " + shortest + " minutes");
        }
    }

    /** The id and sync interval (minutes) of each account the service checks. */
    static ArrayList<long[]> checkedAccounts(Context context) {
        ArrayList<long[]> accounts = new ArrayList<long[]>();
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI, SYNC_PROJECTION,
                "syncInterval>0", null, null);
        if (c == null) {
            return accounts;
        }
        try {
            while (c.moveToNext()) {
                long accountId = c.getLong(0);
                Account account = Account.restoreAccountWithId(context, accountId);
                if (account != null && !account.isEwsAccount(context)) {
                    accounts.add(new long[] {accountId, c.getInt(1)});
                }
            }
        } finally {
            c.close();
        }
        return accounts;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CHECK_MAIL.equals(intent.getAction())) {
            long now = System.currentTimeMillis();
            Controller controller = Controller.getInstance(this);
            for (long[] account : checkedAccounts(this)) {
                Mailbox inbox = Mailbox.restoreMailboxOfType(this, account[0], Mailbox.TYPE_INBOX);
                if (inbox != null && inbox.mSyncTime + account[1] * MINUTE - DUE_SLACK <= now) {
                    controller.updateMailbox(account[0], inbox.mId, false);
                }
            }
        }
        reschedule(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
