package com.android.email.activity.setup;

import android.accounts.Account;
import android.content.Context;
import android.text.format.DateUtils;

import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.utils.EmailLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Checks whether a Gmail account on the device is not yet added to this app
 * and, if so, notifies the user about it.
 */
public class GmailAccountUtility {

    /**
     * Checks whether a Gmail account on the device is not yet added to this app
     * and, if so, notifies the user about the first one found.
     */
    public static void migrateGmailAccounts(Context context) {
        // The check runs at most once a week.
        if (shouldCheckGmailAccounts(context)) {
            OAuth2Provider provider = new OAuth2Provider(context, "google");
            ArrayList<Account> gmailAccounts = AccountSettingsUtils.getAccountsByTypeAndDomain(
                    context, provider.getAccountType(), provider.getProviderDomain());
            ArrayList<Account> asusAccounts = AccountSettingsUtils
                    .getAccountsByType(context, "com.teltario.email");

            // remove already added account in this app
            String lastDeletedAccount = Preferences.getInstance(context).getLastDeletedAccount();
            // Device Gmail accounts already in this app or deleted last are dropped. Names are
            // compared ignoring case.
            for (Iterator<Account> gilterator = gmailAccounts.iterator(); gilterator.hasNext();) {
                String gname = gilterator.next().name;

                // Do not add a deleted account
                if (gname.equalsIgnoreCase(lastDeletedAccount)) {
                    gilterator.remove();
                    continue;
                }

                Iterator<Account> asusIterator = asusAccounts.iterator();
                while (asusIterator.hasNext()) {
                    if (gname.equalsIgnoreCase(asusIterator.next().name)
                            || gname.equalsIgnoreCase(lastDeletedAccount)) {
                        // The matched app account is removed so it cannot match a second Gmail
                        // account.
                        asusIterator.remove();
                        gilterator.remove();
                        break;
                    }
                }
            }

            // Only the first remaining account is notified.
            if (gmailAccounts.size() > 0) {
                Account account = gmailAccounts.get(0);
                EmailLog.i("MailApp", "Gmail account " + account.name
                        + " doesn't exist in MailApp");

                NotificationController.getInstance(context).notifyGoogleAuthRequired(account.name);
            }

            // Reset the last deleted account
            Preferences.getInstance(context).setLastDeletedAccount("");
        }
    }

    private static boolean shouldCheckGmailAccounts(Context context) {
        // Check every one week
        Long lastChkTime = Preferences.getInstance(context).getLastNotifyTimeAccountChanged();
        Long period = DateUtils.WEEK_IN_MILLIS;

        Long currentTime = System.currentTimeMillis();

        boolean check;
        // Zero means no earlier check.
        if (lastChkTime == 0) {
            check = true;
        } else {
            check = isIntervalElapsed(currentTime, lastChkTime, period);
        }

        if (check) {
            // The time is recorded whenever the check runs, even if nothing is notified.
            Preferences.getInstance(context).setLastNotifyTimeAccountChanged(currentTime);
        }

        return check;
    }

    private static boolean isIntervalElapsed(Long currentTime, Long lastChkTime, Long period) {
        // abs lets a clock moved backwards count as elapsed. For example, a last check 8 days
        // after now still passes, and exactly one week passes too.
        Long elapsed = Math.abs(currentTime - lastChkTime);
        return elapsed - period >= 0;
    }
}
