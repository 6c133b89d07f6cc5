package com.android.email.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSetupChooser;
import com.android.email.activity.setup.GmailAccountUtility;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

/**
 * The app's start. With no account it opens account setup; otherwise the mail screen on the
 * account (and mailbox) the intent names, or on the last used or default account's inbox. Each
 * start also runs the weekly reminder of the device's Gmail accounts not set up here.
 */
public class Welcome extends Activity {
    private static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String EXTRA_MAILBOX_ID = "MAILBOX_ID";

    /** Starts the app's start screen, which picks where to go. */
    public static void launch(Activity fromActivity) {
        fromActivity.startActivity(new Intent(fromActivity, Welcome.class));
    }

    /** Opens an account's inbox. */
    public static void openAccount(Activity fromActivity, long accountId) {
        fromActivity.startActivity(createAccountIntent(fromActivity, accountId));
    }

    public static Intent createAccountIntent(Context context, long accountId) {
        return createMailboxIntent(context, accountId, -1);
    }

    public static Intent createMailboxIntent(Context context, long accountId, long mailboxId) {
        Intent intent = new Intent(context, Welcome.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_MAILBOX_ID, mailboxId);
        return intent;
    }

    /** Opens an account's outbox, where the mail that could not be sent waits. */
    public static Intent createOutboxIntent(Context context, long accountId) {
        return createMailboxIntent(context, accountId,
                Mailbox.findMailboxOfType(context, accountId, Mailbox.TYPE_OUTBOX));
    }

    static boolean exists(Context context, long accountId) {
        return accountId >= 0 && Account.restoreAccountWithId(context, accountId) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GmailAccountUtility.migrateGmailAccounts(this);
        long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        long mailboxId = getIntent().getLongExtra(EXTRA_MAILBOX_ID, -1);
        if (!exists(this, accountId)) {
            mailboxId = -1;
            accountId = Preferences.getInstance(this).getLastAccountUsed();
            if (!exists(this, accountId)) {
                accountId = Account.getDefaultAccountId(this);
            }
        }
        if (accountId == -1) {
            startActivity(AccountSetupChooser.newAccountIntent(this));
        } else {
            startActivity(EmailActivity.createOpenMailboxIntent(this, accountId, mailboxId, null));
        }
        finish();
    }
}
