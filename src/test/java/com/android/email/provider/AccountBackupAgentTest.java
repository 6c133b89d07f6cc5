package com.android.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

/**
 * AccountBackupRestore tells the backup service the accounts changed; the service then backs the
 * app up through the agent its manifest names, and a restore brings the accounts back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBackupAgentTest {
    @Test
    public void accountsAreBackedUpAndRestoredWithTheirServers() throws Exception {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv, "imap://me:secret@127.0.0.1:3143");
        account.mHostAuthSend = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthSend, "smtp://me:secret@127.0.0.1:3025");
        account.save(context);

        AccountBackupRestore.backup(context);
        assertTrue(shadowOf(new BackupManager(context)).isDataChanged());
        @SuppressWarnings("unchecked")
        Class<? extends BackupAgent> agentClass = (Class<? extends BackupAgent>) Class.forName(
                context.getApplicationInfo().backupAgentName);
        BackupAgent agent = Robolectric.buildBackupAgent(agentClass).get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, out, null);

        // A new device (or a wiped one) gets the account back
        context.getContentResolver().delete(Account.CONTENT_URI, null, null);
        context.getContentResolver().delete(HostAuth.CONTENT_URI, null, null);
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : shadowOf(out).getEntities()) {
            in.addEntity(entity);
        }
        agent.onRestore(in.build(), 1, null);
        Account restored = Account.restoreAccountWithId(context, Account.getDefaultAccountId(context));
        assertEquals("me@example.test", restored.mEmailAddress);
        assertEquals("secret", restored.getRecvAuth(context).mPassword);
        assertEquals(3025, HostAuth.restoreHostAuthWithId(context, restored.mHostAuthKeySend).mPort);
    }
}
