package com.android.email.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.PasswordConversionDBVersion43;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    private static int version(Context context, String name) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

    @Test
    public void newInstallCreatesBothDatabasesAtTheCurrentVersions() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        assertEquals(0, EmailContent.count(context, Mailbox.CONTENT_URI));
        assertEquals(49, version(context, EmailProvider.DATABASE_NAME));
        assertEquals(9, version(context, EmailProvider.BODY_DATABASE_NAME));
    }

    /**
     * A version 42 database (today's schema without what steps 43 to 47 add) is upgraded when
     * the provider first opens it; step 42 to 43 encrypts the stored passwords, which the provider
     * decrypts as it reads them.
     */
    @Test
    public void databaseFromVersion42IsUpgradedAndItsPasswordsEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DBHelper.DatabaseHelper(context, EmailProvider.DATABASE_NAME)
                .getWritableDatabase();
        db.execSQL("drop trigger host_auth_delete");
        db.execSQL("drop table OAuth2Credential");
        db.execSQL("alter table HostAuth drop column oauth2CredentialKey");
        db.execSQL("alter table Policy drop column passwordAlphaNumericRequired");
        for (String table : new String[] {"Message", "Message_Updates", "Message_Deletes"}) {
            db.execSQL("alter table " + table + " drop column AReferences");
            db.execSQL("alter table " + table + " drop column AConversationId");
        }
        db.execSQL("insert into HostAuth (protocol, address, port, login, password) values"
                + " ('imap', '127.0.0.1', 3143, 'ann', 'secret')");
        db.setVersion(42);
        db.close();

        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, 1);
        assertEquals("secret", hostAuth.mPassword);
        // Step 46 to 47 adds the credential key, set to "none"
        assertEquals(-1, hostAuth.mCredentialKey);
        assertEquals(49, version(context, EmailProvider.DATABASE_NAME));
        db = SQLiteDatabase.openDatabase(context.getDatabasePath(EmailProvider.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery("select password from HostAuth", null);
            c.moveToFirst();
            assertEquals(PasswordConversionDBVersion43.encrypt("secret"), c.getString(0));
            c.close();
        } finally {
            db.close();
        }
    }

    /** Step 40 to 41 rebuilds Account: deleting an account still takes its folders and servers. */
    @Test
    public void anAccountDeletedAfterTheUpgradeFromVersion40TakesItsRowsAlong() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DBHelper.DatabaseHelper(context, EmailProvider.DATABASE_NAME)
                .getWritableDatabase();
        db.execSQL("insert into HostAuth (protocol, address) values ('imap', '127.0.0.1')");
        db.execSQL("insert into Account (displayName, hostAuthKeyRecv) values ('Ann', 1)");
        db.execSQL("insert into Mailbox (displayName, accountKey, type) values ('Inbox', 1, 0)");
        db.setVersion(40);
        db.close();

        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        context.getContentResolver().delete(ContentUris.withAppendedId(Account.CONTENT_URI, 1),
                null, null);
        assertEquals(0, EmailContent.count(context, Mailbox.CONTENT_URI));
        assertEquals(0, EmailContent.count(context, HostAuth.CONTENT_URI));
    }
}
