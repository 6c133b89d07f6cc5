package com.android.email.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.android.email.Controller;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

/**
 * The periodic mail check: an alarm wakes the service after the shortest check interval of the
 * accounts, and the service asks the Controller to sync the inbox and the folders marked to sync
 * of each account that is due. An account's interval is its peak-time one on its peak days between
 * its peak start and end, else its sync interval; the alarm also wakes at the next peak start or
 * end. Accounts set to "never" or "push" (and EWS accounts, which ExchangeService syncs) are left
 * out.
 */
public class MailService extends Service {
    private static final String TAG = "MailService";
    private static final String ACTION_CHECK_MAIL = "com.android.email.intent.action.MAIL_SERVICE_WAKEUP";
    private static final long MINUTE = 60 * 1000L;
    /** The inbox's last sync ends a little after the alarm that asked for it. */
    private static final long DUE_SLACK = MINUTE;

    /**
     * Sets the next mail check from the accounts' check intervals and peak times, or cancels it if
     * none has one.
     */
    public static void reschedule(Context context) {
        int shortest = 0;
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (Account account : checkedAccounts(context)) {
            int interval = checkInterval(account, now);
            if (interval > 0 && (shortest == 0 || interval < shortest)) {
                shortest = interval;
            }
            // The interval may change at the next peak start or end (or at midnight, a new day)
            if (account.getPeakDays() != 0) {
                int boundary = minute < account.getPeakStartMinute()
                        ? account.getPeakStartMinute() - minute
                        : minute < account.getPeakEndMinute()
                                ? account.getPeakEndMinute() - minute
                                : 24 * 60 - minute + account.getPeakStartMinute();
                if (shortest == 0 || boundary < shortest) {
                    shortest = boundary;
                }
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

    /** The accounts the service checks: all but the EWS ones, which ExchangeService syncs. */
    static ArrayList<Account> checkedAccounts(Context context) {
        ArrayList<Account> accounts = new ArrayList<Account>();
        for (long id : EmailContent.getIds(context, Account.CONTENT_URI, null, null, null)) {
            Account account = Account.restoreAccountWithId(context, id);
            if (account != null && !account.isEwsAccount(context)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * The account's check interval (minutes; -1 never, -2 push) at the given time: the peak-time
     * interval on a peak day (Monday 1, Tuesday 2 ... Sunday 64 in its mask) from the peak start
     * minute until the peak end minute, else the sync interval.
     */
    static int checkInterval(Account account, Calendar time) {
        int day = 1 << ((time.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        boolean peak = (account.getPeakDays() & day) != 0
                && minute >= account.getPeakStartMinute() && minute < account.getPeakEndMinute();
        return peak ? account.getPeakSyncInterval() : account.getSyncInterval();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CHECK_MAIL.equals(intent.getAction())) {
            long now = System.currentTimeMillis();
            Calendar time = Calendar.getInstance();
            Controller controller = Controller.getInstance(this);
            for (Account account : checkedAccounts(this)) {
                long id = account.mId;
                int interval = checkInterval(account, time);
                if (interval <= 0) {
                    continue;
                }
                // The inbox and the folders marked to sync
                LinkedHashSet<Long> boxes = new LinkedHashSet<Long>();
                boxes.add(Mailbox.findMailboxOfType(this, id, Mailbox.TYPE_INBOX));
                // None yet while the account's folders have not been read
                boxes.remove(Mailbox.NO_MAILBOX);
                for (long box : Mailbox.getSyncedMailboxIds(this, id)) {
                    boxes.add(box);
                }
                for (long box : boxes) {
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(this, box);
                    if (mailbox != null && mailbox.mSyncTime + interval * MINUTE - DUE_SLACK <= now) {
                        controller.updateMailbox(id, box, false);
                    }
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
