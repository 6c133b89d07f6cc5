package com.android.email.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The periodic mail check: no alarm while every account is set to "never"; an account with a
 * sync interval gets the next check that many minutes on, also before its folders are known; the
 * rules its schedule follows.
 */
@RunWith(RobolectricTestRunner.class)
public class MailServiceTest {
    @Test
    public void rescheduleSetsTheCheckFromTheSyncInterval() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Account never = new Account();
        never.mEmailAddress = "never@example.test";
        never.mSyncInterval = Account.CHECK_INTERVAL_NEVER;
        never.save(context);

        MailService.reschedule(context);
        assertNull(alarms.getNextScheduledAlarm());

        Account every15 = new Account();
        every15.mEmailAddress = "often@example.test";
        every15.mSyncInterval = 15;
        every15.save(context);

        MailService.reschedule(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000L, alarm.getTriggerAtMs());

        // Its folders not read yet, the account has no inbox: the check passes it by, comes again
        Robolectric.buildService(MailService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000L,
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    static Calendar at(int day, int hour, int minute) {
        // December 2026: the 14th is a Monday, the 18th a Friday, the 20th a Sunday
        return new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, minute);
    }

    @Test
    public void thePeakIntervalHoldsOnPeakDaysFromTheStartUntilTheEnd() {
        Account account = new Account();
        account.setSyncInterval(60);
        account.setPeakSyncInterval(5);
        account.setPeakDays(1 | 16);
        account.setPeakStartMinute(9 * 60);
        account.setPeakEndMinute(17 * 60);
        assertEquals(5, MailService.checkInterval(account, at(14, 9, 0)));
        assertEquals(5, MailService.checkInterval(account, at(18, 16, 59)));
        assertEquals(60, MailService.checkInterval(account, at(14, 8, 59)));
        assertEquals(60, MailService.checkInterval(account, at(14, 17, 0)));
        assertEquals(60, MailService.checkInterval(account, at(16, 10, 0)));
        account.setPeakDays(64);
        assertEquals(5, MailService.checkInterval(account, at(20, 10, 0)));
        account.setPeakDays(0);
        assertEquals(60, MailService.checkInterval(account, at(20, 10, 0)));
    }

    @Test
    public void onlyFoldersSetToSyncCountAsSynced() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.save(context);
        long[] ids = new long[3];
        int[] intervals = {-5, Mailbox.CHECK_INTERVAL_NEVER, 0};
        for (int i = 0; i < 3; i++) {
            Mailbox box = new Mailbox();
            box.mAccountKey = account.mId;
            box.mDisplayName = "Box" + i;
            box.mType = Mailbox.TYPE_MAIL;
            box.mSyncInterval = intervals[i];
            box.save(context);
            ids[i] = box.mId;
        }
        assertArrayEquals(new long[] {ids[0]}, Mailbox.getSyncedMailboxIds(context, account.mId));
    }
}
