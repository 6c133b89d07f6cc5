/*
 * Defines the schema of an email content provider's main database and of its separate body
 * database, and moves old databases forward one numbered schema version at a time. Static create
 * methods issue CREATE TABLE, index and trigger statements, recreate methods drop a table and
 * build it again empty, and upgrade helpers add columns or rewrite rows. DatabaseHelper.onCreate
 * builds every table at version 49, while its onUpgrade runs a chain of if blocks, each setting
 * oldVersion to the next version so the following block runs; the last block starts a background
 * task that rearranges attachments. BodyDatabaseHelper does the same for the body database at
 * version 9 through upgradeBodyTable. Triggers on Message keep the unreadCount and messageCount
 * columns of Mailbox in step with message rows.
 */
package com.android.email.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.service.LegacyPolicySet;
import com.android.emailcommon.utility.PasswordConversionDBVersion43;
import com.android.emailcommon.utility.Utility;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;

public final class DBHelper {

    /**
     * Projection read by upgradeFromVersion21ToVersion22: index 0 is the receive HostAuth key used
     * to find the HostAuth row, and index 1 is the address that names the AccountManager account.
     */
    private static final String[] ACCOUNT_AUTH_KEY_EMAIL_COLUMNS =
            new String[] {"hostAuthKeyRecv", "emailAddress"};
    /**
     * Projection for the HostAuth lookup in upgradeFromVersion21ToVersion22; index 0 picks the
     * branch by protocol and index 1 is passed on to AccountManager as the password.
     */
    private static final String[] HOST_AUTH_PROTOCOL_PASSWORD_COLUMNS =
            new String[] {"protocol", "password"};

    /**
     * Projection for markImapAccountFlags: index 0 is the row id used in the update, index 1 the
     * current flags that the new bit is OR-ed into, and index 2 the HostAuth key to look up.
     */
    private static final String[] ACCOUNT_ID_FLAGS_AUTH_KEY_COLUMNS =
            new String[] {"_id", "flags",
                    "hostAuthKeyRecv"};
    /**
     * Single-column projection for the per-account HostAuth lookup in markImapAccountFlags; only
     * the protocol string is read.
     */
    private static final String[] HOST_AUTH_PROTOCOL_COLUMNS =
            new String[] {"protocol"};

    // Indices of the address list columns in the message content projection, in the same
    // order as the column names below.
    private static final int[] ADDRESS_COLUMN_INDICES = {17, 16, 14, 18, 15};
    /**
     * convertAddressListsToColumns walks this array and ADDRESS_COLUMN_INDICES together, so both
     * must keep the same length and pairing. The indices follow
     * EmailContent$Message.CONTENT_PROJECTION, so a change to that projection needs a matching
     * change here.
     */
    private static final String[] ADDRESS_LIST_COLUMN_NAMES = {"bccList", "ccList", "fromList",
        "replyToList", "toList"};

    /**
     * Creates Message plus the two shadow tables Message_Updates and Message_Deletes with the same
     * columns, then the Message indexes and triggers. onCreate calls this before Attachment and
     * Mailbox exist; the trigger bodies name those tables, which SQLite resolves only when a
     * trigger fires, so creation still succeeds.
     */
    static void createMessageTables(SQLiteDatabase db) {
        // A column added to this list must also go into the list reassigned below for the shadow
        // tables, and into a new onUpgrade step so existing databases get it.
        String messageColumns =
            " (" +
            "_id integer primary key autoincrement, " +
            "syncServerId text, " +
            "syncServerTimeStamp integer, " +
            "displayName text, " +
            "timeStamp integer, " +
            "subject text, " +
            "flagRead integer, " +
            "flagLoaded integer, " +
            "flagFavorite integer, " +
            "flagAttachment integer, " +
            "flags integer, " +
            "clientId integer, " +
            "messageId text, " +
            "mailboxKey integer, " +
            "accountKey integer, " +
            "fromList text, " +
            "toList text, " +
            "ccList text, " +
            "bccList text, " +
            "replyToList text, " +
            "meetingInfo text, " +
            "snippet text, " +
            "protocolSearchInfo text, " +
            "threadTopic text, " +
            "AEtruncated integer, " +
            "AEimportance interger not null default 1, " +
            "AReferences text, " +
            "AConversationId text" +
            ");";
        // AUTOINCREMENT makes SQLite never reuse the id of a deleted row, so an id kept in
        // Message_Deletes is not handed to a later message.
        db.execSQL("create table Message" + messageColumns);

        // Same columns as Message, but _id is "integer unique" without autoincrement: a shadow row
        // takes its id from the Message row it copies, and a second row with the same id fails the
        // uniqueness constraint.
        messageColumns =
            " (" +
            "_id integer unique, " +
            "syncServerId text, " +
            "syncServerTimeStamp integer, " +
            "displayName text, " +
            "timeStamp integer, " +
            "subject text, " +
            "flagRead integer, " +
            "flagLoaded integer, " +
            "flagFavorite integer, " +
            "flagAttachment integer, " +
            "flags integer, " +
            "clientId integer, " +
            "messageId text, " +
            "mailboxKey integer, " +
            "accountKey integer, " +
            "fromList text, " +
            "toList text, " +
            "ccList text, " +
            "bccList text, " +
            "replyToList text, " +
            "meetingInfo text, " +
            "snippet text, " +
            "protocolSearchInfo text, " +
            "threadTopic text, " +
            "AEtruncated integer, " +
            "AEimportance interger not null default 1, " +
            "AReferences text, " +
            "AConversationId text" +
            ");";

        // Both shadow tables are built from the one string, so they stay column-compatible with
        // Message; onUpgrade likewise adds each new Message column to all three tables.
        db.execSQL("create table Message_Updates" + messageColumns);
        db.execSQL("create table Message_Deletes" + messageColumns);

        // Create indexes on the message table
        db.execSQL(buildIndexSql("Message", "timeStamp"));
        // buildIndexSql names each index after the lowercased table and the column, e.g.
        // message_flagRead. Creating an index under a name that already exists throws, so this
        // only runs on a new database or after recreateMessageTables dropped the tables, which
        // drops their indexes too.
        db.execSQL(buildIndexSql("Message", "flagRead"));
        db.execSQL(buildIndexSql("Message", "flagLoaded"));
        db.execSQL(buildIndexSql("Message", "mailboxKey"));
        db.execSQL(buildIndexSql("Message", "syncServerId"));

        // Deleting a message deletes all of its attachments
        db.execSQL("create trigger message_delete before delete on Message" +
                " begin delete from Attachment " +
                " where messageKey=old._id;" +
                " end");

        // Add triggers to handle the unreadCount field in the mailbox table
        // Trigger to increase the unreadCount field when an unread message is inserted
        db.execSQL("create trigger unread_message_insert before insert on Message" +
                " when NEW.flagRead=0" +
                " begin update Mailbox set unreadCount=unreadCount+1 " +
                " where _id=NEW.mailboxKey;" +
                " end");
        // Trigger to decrease the unreadCount field when an unread message is deleted
        db.execSQL("create trigger unread_message_delete before delete on Message" +
                " when OLD.flagRead=0" +
                " begin update Mailbox set unreadCount=unreadCount-1 " +
                " where _id=OLD.mailboxKey;" +
                " end");
        // Triggers to maintain the unread count when a message is moved from mailbox to mailbox
        // NOTE: Triggers are not recursive; this won't cascade
        db.execSQL("create trigger unread_message_move before update of mailboxKey on Message" +
                " when OLD.flagRead=0" +
                " begin update Mailbox set unreadCount=unreadCount-1 " +
                " where _id=OLD.mailboxKey;" +
                " update Mailbox set unreadCount=unreadCount+1" +
                " where _id=NEW.mailboxKey;" +
                " end");
        // When flagRead changes, the CASE adds -1 if the old value was 0 and +1 otherwise.
        // Example: a message in mailbox 3 going from flagRead 0 to 1 takes that mailbox's
        // unreadCount from 5 to 4; setting it back to 0 brings it to 5 again. The count charged is
        // always that of OLD.mailboxKey.
        db.execSQL("create trigger unread_message_read before update of flagRead on Message" +
                " when OLD.flagRead!=NEW.flagRead" +
                " begin update Mailbox set unreadCount=unreadCount+" +
                " case OLD.flagRead when 0 then -1 else 1 end " +
                " where _id=OLD.mailboxKey;" +
                " end");

        // Add triggers to handle the messageCount field in the mailbox table
        // Trigger to increase the messageCount field when a message is inserted
        db.execSQL("create trigger message_count_message_insert after insert on Message" +
                " begin update Mailbox set messageCount=messageCount+1 " +
                " where _id=NEW.mailboxKey;" +
                " end");
        // Trigger to decrease the messageCount field when a message is deleted
        db.execSQL("create trigger message_count_message_delete after delete on Message" +
                " begin update Mailbox set messageCount=messageCount-1 " +
                " where _id=OLD.mailboxKey;" +
                " end");
        // Triggers to maintain the message count when a message is moved from mailbox to mailbox
        // NOTE: Triggers are not recursive; this won't cascade
        db.execSQL("create trigger message_count_message_move after update of mailboxKey on Message" +
                " begin update Mailbox set messageCount=messageCount-1 " +
                " where _id=OLD.mailboxKey;" +
                " update Mailbox set messageCount=messageCount+1" +
                " where _id=NEW.mailboxKey;" +
                " end");

    }

    /**
     * Drops all three message tables and rebuilds them empty, so every message is lost; oldVersion
     * and newVersion are not read. Dropping a table also drops its indexes and triggers, which
     * lets createMessageTables create them again under the same names.
     */
    static void recreateMessageTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Message");
            db.execSQL("drop table Message_Updates");
            db.execSQL("drop table Message_Deletes");
        } catch (SQLException e) {
            // Ignored; the tables are created below
        }
        // Runs whether or not the drops succeeded, since the catch above only swallows the error.
        createMessageTables(db);
    }

    /**
     * Does the current table have the requested column?
     * @param db The SQLiteDatabase to query.
     * @param tableName The name of the table to query for columnName.
     * @param columnName The name of the column to test for
     * @return true if the column is present, false if not.
     */
    private static boolean tableHasColumn(SQLiteDatabase db, String tableName, String columnName) {
        // Run an empty query...
        Cursor c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
        // Even when the table has no rows, the cursor carries the table's column names, so LIMIT 1
        // keeps the work to at most one row while getColumnIndex returns -1 for a column that is
        // absent.
        if (c != null) {
            try {
                // and then see what columns we have present.
                return -1 != c.getColumnIndex(columnName);
            } finally {
                c.close();
            }
        } else {
            return false;
        }
    }

    /**
     * Runs DBRearrangement.rearrangeAttachments on a writable handle from a new DatabaseHelper,
     * off the calling thread; onUpgrade calls this as its final step. The caller's context reaches
     * doInBackground as the single execute argument, and every failure is logged inside the task,
     * so nothing is reported back to the caller.
     */
    public static void upgradeDatabaseInBackground(Context context) {
        // The task takes a Context as its only parameter and returns nothing; onPostExecute only
        // calls the superclass and adds no work.
        AsyncTask<Object, Void, Void> upgradeTask = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {

                DatabaseHelper db = null;
                SQLiteDatabase writeDb = null;
                Context context = null;
                try {
                    // With no argument or a null Context, nothing is opened and the task just
                    // returns null.
                    if (params.length > 0 && params[0] != null) {
                        context = (Context) params[0];

                        // This opens the same "EmailProvider.db" file as the provider's main
                        // helper, with its own SQLiteOpenHelper instance and version 49.
                        db = new DatabaseHelper(context, "EmailProvider.db");
                        writeDb = db.getWritableDatabase();
                        // The rearrangement gets both the context and the writable handle, and
                        // runs only when a handle was obtained.
                        if (writeDb != null) {
                            DBRearrangement.rearrangeAttachments(context, writeDb);
                        }
                    }
                } catch (IllegalStateException e) {
                    // Both catch blocks log and swallow the exception; the IllegalStateException
                    // block differs only in its message text.
                    EmailLog.w("EmailProvider",
                            "IllegalStateException upgrading EmailProvider.db from 48 to 49: " + e);
                } catch (Exception e) {
                    EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 48 to 49: " + e);
                } finally {
                    // The handle opened above is closed in finally whether or not the
                    // rearrangement threw; a failure while closing is logged as well, so no
                    // exception leaves doInBackground.
                    if (writeDb != null) {
                        try {
                            writeDb.close();
                        } catch (Exception e) {
                            EmailLog.w("EmailProvider",
                                    "Exception upgrading EmailProvider.db from 48 to 49 when closing db: "
                                            + e);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

        };
        // execute queues the task and returns at once; the caller does not wait for the
        // rearrangement. The context passed here is the method parameter, not the local variable
        // declared inside doInBackground.
        upgradeTask.execute(context);
    }

    /**
     * Construct and return a query on the message table.
     *
     * @param sortKey
     *            the WHERE clause of the query, or null for none
     * @param threadId
     *            not used
     * @param sortOrder
     *            sort the result
     * @return query of message table.
     */
    public static String buildMessageQuery(String sortKey, int threadId, int sortOrder) {
        // Builds a parenthesized SELECT over Message. Example: sortKey "mailboxKey=3" with
        // sortOrder 1 gives "(SELECT * FROM Message WHERE mailboxKey=3 ORDER BY timeStamp DESC,
        // _id ASC)"; with a null sortKey the WHERE part is left out entirely.
        final StringBuilder query = new StringBuilder();
        query.append("(SELECT * ");
        query.append("FROM ");
        query.append("Message").append(" ");
        if (sortKey != null) {
            query.append("WHERE ");
            query.append(sortKey).append(" ");
        }
        query.append("ORDER BY ");
        // Every order ends in _id ASC as a tie-break, so rows with equal sort values come back in
        // id order and the result order is fixed. Orders 2 and 3 sort by AEimportance, 4 puts
        // flagRead 1 before 0, and 5 puts flagFavorite 0 first.
        switch (sortOrder) {
            case 0:
                query.append("timeStamp ASC, ");
                query.append("_id ASC");
                break;
            case 1:
                query.append("timeStamp DESC, ");
                query.append("_id ASC");
                break;
            case 2:
                query.append("AEimportance ASC, ");
                query.append("timeStamp ASC, ");
                query.append("_id ASC");
                break;
            case 3:
                query.append("AEimportance DESC, ");
                query.append("timeStamp ASC, ");
                query.append("_id ASC");
                break;
            case 4:
                query.append("flagRead DESC, ");
                query.append("timeStamp ASC, ");
                query.append("_id ASC");
                break;
            case 5:
                query.append("flagFavorite ASC, ");
                query.append("timeStamp ASC, ");
                query.append("_id ASC");
                break;
            // Any sortOrder other than 0 to 5, negative ones included, falls back to id order
            // alone.
            default:
                query.append("_id ASC");
                break;
        }

        // Closes the parenthesis opened at the start, so the string can be placed where SQL
        // expects a subquery.
        query.append(")");
        return query.toString();
    }
    /**
     * Creates Account with the current schema and then its delete trigger. Columns declared not
     * null with a default, such as AEdownloadNumber or AEbackupFreq, get that default when an
     * insert omits them. A column added here needs a matching onUpgrade step so existing databases
     * get it too.
     */
    static void createAccountTable(SQLiteDatabase db) {
        db.execSQL("create table Account" +
                " (" +
                "_id integer primary key autoincrement, " +
                "displayName text, " +
                "emailAddress text, " +
                "syncKey text, " +
                "syncLookback integer, " +
                "syncCalendarLookback integer not null default 4, " +
                "syncInterval text, " +
                "hostAuthKeyRecv integer, " +
                "hostAuthKeySend integer, " +
                "flags integer, " +
                "isDefault integer, " +
                "compatibilityUuid text, " +
                "senderName text, " +
                "ringtoneUri text, " +
                "protocolVersion text, " +
                "newMessageCount integer, " +
                "securityFlags integer, " +
                "securitySyncKey text, " +
                "signature text, " +
                "policyKey integer, " +
                "notifiedMessageId integer, " +
                "notifiedMessageCount integer, " +
                "maxAttachmentSize integer not null default 0, " +
                "AEoofEnabled interger not null default 0, " +
                "AEoofStartTime text, " +
                "AEoofEndTime text, " +
                "AEoofReplyMessage text, " +
                "AEoofBodyType text, " +
                "AEoofReplyOutDomainMessage text, " +
                "AEoofReplyOutDomainBodyType text, " +
                "AEoofReplyToAllOutDomain integer not null default 0, " +
                "AEtruncationSize interger not null default 2, " +
                "AEtruncationSizeWifi interger not null default 6, " +
                "AEpeakTimeSyncInterval integer not null default -1, " +
                "AEpeakTimeDays integer not null default 0, " +
                "AEpeakTimeStartTime integer not null default 0, " +
                "AEpeakTimeEndTime integer not null default 1439, " +
                "AEautoCcBccSender interger not null default 0, " +
                "AEdownloadNumber integer not null default 25, " +
                "AEbackupFreq integer not null default 15, " +
                "AEbackupPeakTimeFreq integer not null default 15" +
                ");");
        // The trigger is created by its own method so the account rebuild paths in DatabaseHelper,
        // which rename Account away and lose the trigger with it, can add it back without the rest
        // of this schema.
        createAccountDeleteTrigger(db);
    }

    /**
     * Removing an Account row first removes its mailboxes, both of its HostAuth rows and its
     * Policy row. Each of those deletes can fire that table's own delete trigger, such as
     * mailbox_delete for the mailboxes and host_auth_delete for the HostAuth rows.
     */
    static void createAccountDeleteTrigger(SQLiteDatabase db) {
        // Deleting an account deletes associated Mailboxes, HostAuths and its Policy
        db.execSQL("create trigger account_delete before delete on Account" +
                " begin" +
                " delete from Mailbox" +
                " where accountKey=old._id" +
                ";" +
                " delete from HostAuth" +
                " where _id=old.hostAuthKeyRecv" +
                ";" +
                " delete from HostAuth" +
                " where _id=old.hostAuthKeySend" +
                ";" +
                " delete from Policy" +
                " where _id=old.policyKey" +
                ";" +
                " end");
    }

    /**
     * Drops Account together with its trigger and rebuilds it empty with the current schema; the
     * version arguments are not read.
     */
    static void recreateAccountTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Account");
        } catch (SQLException e) {
            // Ignored; the table is created below
        }
        createAccountTable(db);
    }

    /**
     * Policy rows are found through Account.policyKey and removed by the account_delete trigger.
     * Apart from passwordAlphaNumericRequired, every column is nullable with no default. The
     * version 18 upgrade step also calls this, so the table it creates there already has the
     * current columns.
     */
    static void createPolicyTable(SQLiteDatabase db) {
        db.execSQL("create table Policy" +
                " (" +
                "_id integer primary key autoincrement, " +
                "passwordMode integer, " +
                "passwordMinLength integer, " +
                "passwordExpirationDays integer, " +
                "passwordHistory integer, " +
                "passwordComplexChars integer, " +
                "passwordMaxFails integer, " +
                "maxScreenLockTime integer, " +
                "requireRemoteWipe integer, " +
                "requireEncryption integer, " +
                "requireEncryptionExternal integer, " +
                "requireManualSyncRoaming integer, " +
                "dontAllowCamera integer, " +
                "dontAllowAttachments integer, " +
                "dontAllowHtml integer, " +
                "maxAttachmentSize integer, " +
                "maxTextTruncationSize integer, " +
                "maxHTMLTruncationSize integer, " +
                "maxEmailLookback integer, " +
                "maxCalendarLookback integer, " +
                "passwordRecoveryEnabled integer, " +
                "protocolPoliciesEnforced text, " +
                "protocolPoliciesUnsupported text, " +
                "passwordAlphaNumericRequired integer not null default 0 " +
                ");");
    }

    /**
     * Drops HostAuth, ignoring a failure such as a missing table, and rebuilds it empty; the
     * version arguments are not read.
     */
    static void recreateHostAuthTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table HostAuth");
        } catch (SQLException e) {
            // Ignored; the table is created below
        }
        createHostAuthTable(db);
    }

    /**
     * Move legacy security flags from Account into rows of the Policy table.
     */
    @VisibleForTesting
    static void convertPolicyFlagsToPolicyTable(SQLiteDatabase db) {
        // Loop through accounts, converting Account security flags to Policy rows and linking
        // each account to its new Policy row
        Cursor c = db.query("Account",
                new String[] {"_id", "securityFlags"},
                "securityFlags>0", null, null, null, null);
        // Only accounts with securityFlags above 0 are visited. For each one, flagsToPolicy turns
        // the flags into a Policy whose values become a new Policy row; the new row id goes into
        // policyKey and securityFlags is set to null, so a second run finds nothing left to
        // convert. The one ContentValues is reused, with both keys overwritten on every pass.
        ContentValues cv = new ContentValues();
        String[] bindArray = new String[1];
        try {
            while (c.moveToNext()) {
                cv.put("policyKey",
                        db.insert("Policy", null,
                                LegacyPolicySet.flagsToPolicy(c.getLong(1)).toContentValues()));
                cv.putNull("securityFlags");
                // The account id is bound as text through the reused one-element array.
                bindArray[0] = Long.toString(c.getLong(0));
                db.update("Account", cv, "_id=?", bindArray);
            }
        } finally {
            c.close();
        }
    }

    /**
     * oauth2CredentialKey links a row to OAuth2Credential; the host_auth_delete trigger created
     * with that table removes a credential once no HostAuth row refers to it.
     */
    static void createHostAuthTable(SQLiteDatabase db) {
        db.execSQL("create table HostAuth" +
                " (" +
                "_id integer primary key autoincrement, " +
                "protocol text, " +
                "address text, " +
                "port integer, " +
                "flags integer, " +
                "login text, " +
                "password text, " +
                "domain text, " +
                "accountKey integer," +
                "certAlias text," +
                "oauth2CredentialKey integer" +
                ");");
    }

    /**
     * Dropping Mailbox also drops its indexes and the mailbox_delete trigger, which
     * createMailboxTable then creates again under the same names.
     */
    static void recreateMailboxTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Mailbox");
        } catch (SQLException e) {
            // Ignored; the table is created below
        }
        createMailboxTable(db);
    }

    /**
     * The trigger is attached to HostAuth, so HostAuth must exist before this runs; onCreate
     * creates it first. Example: HostAuth rows A and B both use credential 7; deleting A leaves a
     * count of 1 and credential 7 stays, then deleting B leaves 0 and row 7 is removed. As an
     * AFTER trigger it counts with the deleted row already gone.
     */
    static void createOAuth2CredentialTable(SQLiteDatabase db) {
        db.execSQL("create table OAuth2Credential" +
                " (" +
                "_id integer primary key autoincrement, " +
                "provider text," +
                "accessToken text," +
                "refreshToken text," +
                "expiration integer" +
                ");");
        // Deleting the last HostAuth that uses a credential deletes the credential
        db.execSQL("create trigger host_auth_delete after delete on HostAuth" +
                " begin" +
                " delete from OAuth2Credential" +
                " where _id=old." +
                "oauth2CredentialKey" +
                " and (select count(*) from HostAuth" +
                " where oauth2CredentialKey" +
                "=old.oauth2CredentialKey)=0" +
                ";" +
                " end");
    }

    /**
     * Drops Attachment, ignoring a failure, and rebuilds it empty along with its messageKey index.
     */
    static void recreateAttachmentTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("drop table Attachment");
        } catch (SQLException e) {
            // Ignored; the table is created below
        }
        createAttachmentTable(db);
    }

    /**
     * Adds an AccountManager account named by the email address, with the password held by
     * AccountManager, then sets its sync state per authority. The boolean returned by
     * addAccountExplicitly is ignored, so the sync settings below are applied either way.
     */
    public static void registerAccountManagerAccount(Context context, String emailAddress,
            String password) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(emailAddress, "com.teltario.email");
        am.addAccountExplicitly(account, password, null);
        // setIsSyncable takes 1 for syncable and 0 for not syncable; the email provider authority
        // is also set to sync automatically, while contacts and calendar are switched off below.
        ContentResolver.setIsSyncable(account, "com.teltario.email.provider", 1);
        ContentResolver.setSyncAutomatically(account, "com.teltario.email.provider", true);
        // Disable contacts/calendar for the new account by default
        ContentResolver.setIsSyncable(account, "com.android.contacts", 0);
        ContentResolver.setIsSyncable(account, "com.android.calendar", 0);
    }

    /**
     * unreadCount and messageCount are kept up to date by the Message triggers; messageCount is
     * not null with default 0, so the +1 of message_count_message_insert starts from 0 for a new
     * mailbox.
     */
    static void createMailboxTable(SQLiteDatabase db) {
        db.execSQL("create table Mailbox" +
                " (" +
                "_id integer primary key autoincrement, " +
                "displayName text, " +
                "serverId text, " +
                "parentServerId text, " +
                "parentKey integer, " +
                "accountKey integer, " +
                "type integer, " +
                "delimiter integer, " +
                "syncKey text, " +
                "syncLookback integer, " +
                "syncInterval integer, " +
                "syncTime integer, " +
                "unreadCount integer, " +
                "flagVisible integer, " +
                "flags integer, " +
                "visibleLimit integer, " +
                "syncStatus text, "+
                "messageCount integer not null default 0, " +
                "lastTouchedTime integer default 0, " +
                "uiSyncStatus integer default 0, " +
                "uiLastSyncResult integer default 0, " +
                "lastNotifiedMessageKey integer not null default 0, " +
                "lastNotifiedMessageCount integer not null default 0, " +
                "totalCount integer, " +
                "lastSeenMessageKey integer, " +
                "AEsyncLookbackPace integer not null default 0" +
                ");");
        // Index mailboxes by server id
        db.execSQL("create index mailbox_serverId on Mailbox (serverId)");
        // Index mailboxes by account
        db.execSQL("create index mailbox_accountKey on Mailbox (accountKey)");
        // Deleting a mailbox deletes its messages, including updated and deleted ones
        db.execSQL("create trigger mailbox_delete before delete on Mailbox" +
                " begin" +
                " delete from Message " +
                " where mailboxKey=old._id" +
                ";" +
                " delete from Message_Updates " +
                " where mailboxKey=old._id" +
                ";" +
                " delete from Message_Deletes " +
                " where mailboxKey=old._id" +
                ";" +
                " end");
    }

    /**
     * Moves the body database from oldVersion to 9 as a chain in which each block leaves
     * oldVersion at the next version so the following block runs. Below 5 the Body table is
     * dropped and rebuilt; if that throws, oldVersion stays below 5, none of the later blocks
     * match, and the method returns without further changes.
     */
    static void upgradeBodyTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            try {
                db.execSQL("drop table Body");
                createBodyTable(db);
                oldVersion = 5;
            } catch (SQLException e) {
                // Ignored; the upgrade continues from the old version
            }
        }

        // Here oldVersion is set to 6 even when the alter failed, so the next steps still run.
        if (oldVersion == 5) {
            // Upgrading to version 6.
            try {
                db.execSQL("alter table Body add introText text");
            } catch (SQLException e) {
                EmailLog.w("EmailProvider", "Exception upgrading EmailProviderBody.db from v5 to v6", e);
            }
            oldVersion = 6;
        }

        // Versions 6 and 7 share one step, which lands on 8.
        if (oldVersion == 6 || oldVersion == 7) {
            // Upgrading to version 8.
            try {
                db.execSQL("alter table Body add "
                        + "quotedTextStartPos integer");
            } catch (SQLException e) {
                EmailLog.w("EmailProvider", "Exception upgrading EmailProviderBody.db from v6 to v8", e);
            }
            oldVersion = 8;
        }

        // Last step, so oldVersion is not advanced. Example: a version 6 database runs the 6 to 8
        // step and then this one, gaining quotedTextStartPos and AEfirstContentPart.
        if (oldVersion == 8) {
            // Upgrading to version 9.
            try {
                db.execSQL("alter table Body add AEfirstContentPart"
                        + " text");
            } catch (SQLException e) {
                EmailLog.w("EmailProvider", "Exception upgrading EmailProviderBody.db from v8 to v9", e);
            }
        }
    }

    /**
     * The messageKey index serves the message_delete trigger's "delete from Attachment where
     * messageKey=old._id" and other per-message attachment lookups without a full table scan.
     */
    static void createAttachmentTable(SQLiteDatabase db) {
        db.execSQL("create table Attachment (" +
                "_id integer primary key autoincrement, " +
                "fileName text, " +
                "mimeType text, " +
                "size integer, " +
                "contentId text, " +
                "contentUri text, " +
                "messageKey integer, " +
                "location text, " +
                "encoding text, " +
                "content text, " +
                "flags integer, " +
                "content_bytes blob, " +
                "accountKey integer, " +
                "uiState integer, " +
                "uiDestination integer, " +
                "uiDownloadedSize integer," +
                "AEfilePath text" +
                ");");
        // Create the attachment message index
        db.execSQL(buildIndexSql("Attachment", "messageKey"));
    }

    /**
     * Each quick response is a text tied to an account by accountKey; account_delete does not
     * touch this table.
     */
    static void createQuickResponseTable(SQLiteDatabase db) {
        db.execSQL("create table QuickResponse (" +
                "_id integer primary key autoincrement, " +
                "quickResponse text, " +
                "accountKey integer" +
                ");");
    }

    /**
     * BodyDatabaseHelper creates this table in the body database, while messageKey refers to a
     * Message row in the main database; no trigger in this schema removes a Body row when its
     * message is deleted.
     */
    static void createBodyTable(SQLiteDatabase db) {
        db.execSQL("create table Body (" +
                "_id integer primary key autoincrement, " +
                "messageKey integer, " +
                "htmlContent text, " +
                "textContent text, " +
                "htmlReply text, " +
                "textReply text, " +
                "sourceMessageKey text, " +
                "introText text, " +
                "quotedTextStartPos integer, " +
                "AEfirstContentPart text" +
                ");");
        // Create a message body table index (so we can ask "does message X have a stored body?"
        db.execSQL(buildIndexSql("Body", "messageKey"));
    }

    /**
     * The default 0 fills the new column for existing rows; if the alter throws, for example
     * because the column is already there, the error is logged and the upgrade goes on.
     */
    static void addMailboxLastTouchedColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table Mailbox"
                    + " add column lastTouchedTime integer default 0;");
        } catch (SQLException e) {
            EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 22 to 23 "
                    + e);
        }
    }

    /**
     * certAlias is nullable with no default, so existing HostAuth rows read null; a failing alter
     * is only logged.
     */
    static void addHostAuthCertAliasColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table HostAuth"
                    + " add column certAlias text;");
        } catch (SQLException e) {
            EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 23 to 24 "
                    + e);
        }
    }

    /**
     * Wraps createQuickResponseTable so that an SQLException, such as a table that already exists,
     * is logged instead of ending the upgrade.
     */
    static void upgradeToQuickResponseTable(SQLiteDatabase db) {
        try {
            createQuickResponseTable(db);
        } catch (SQLException e) {
            EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 24 to 25 "
                    + e);
        }
    }

    /**
     * For each account, looks up its receive HostAuth and, when the protocol is "imap", ORs 0x800
     * into the account flags. OR keeps every other bit, so a repeat run changes nothing; e.g.
     * flags 0x11 become 0x811. Accounts whose HostAuth row is missing, or whose protocol is
     * anything else, keep their flags.
     */
    static void markImapAccountFlags(SQLiteDatabase db) {
        try {
            Cursor accountCursor = db.query("Account", ACCOUNT_ID_FLAGS_AUTH_KEY_COLUMNS,
                    null, null, null, null, null);
            ContentValues cv = new ContentValues();
            String[] bindArray = new String[1];
            try {
                while (accountCursor.moveToNext()) {
                    // Get the flags and the associated HostAuth's protocol
                    bindArray[0] = accountCursor.getString(2);
                    Cursor hostAuthCursor = db.query("HostAuth",
                            HOST_AUTH_PROTOCOL_COLUMNS, "_id=?", bindArray,
                            null, null, null);
                    try {
                        // moveToFirst is false when no HostAuth row has that id, and the account
                        // is then left alone.
                        if (hostAuthCursor.moveToFirst()) {
                            String protocol = hostAuthCursor.getString(0);
                            // If this account is IMAP, set a flag in the Account flags
                            if ("imap".equals(protocol)) {
                                String id = accountCursor.getString(0);
                                // cv only ever holds "flags", and it is overwritten before each
                                // update, so reusing it across accounts carries nothing over.
                                cv.put("flags",
                                        accountCursor.getInt(1) |
                                        0x800);
                                db.update("Account", cv, "_id=?",
                                        new String[] {id});
                            }
                        }
                    } finally {
                        hostAuthCursor.close();
                    }
                }
            } finally {
                accountCursor.close();
            }
        } catch (SQLException e) {
            EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 25 to 26 "
                    + e);
        }
    }

    /**
     * For every message, each of the five address columns is read in the form Address.unpack
     * accepts and written back in the form Address.toHeader produces, pairing
     * ADDRESS_COLUMN_INDICES[i] with ADDRESS_LIST_COLUMN_NAMES[i]. An SQLException stops the loop
     * and is only logged, leaving rows before it converted and rows after it unchanged.
     */
    static void convertAddressListsToColumns(SQLiteDatabase db) {
        try {
            Cursor messageCursor = db.query("Message",
                    EmailContent$Message.CONTENT_PROJECTION, null, null, null, null, null);
            ContentValues cv = new ContentValues();
            String[] bindArray = new String[1];
            try {
                while (messageCursor.moveToNext()) {
                    // All five columns are put into the same ContentValues before the update, so
                    // one update per message writes every list at once.
                    for (int i = 0; i < ADDRESS_COLUMN_INDICES.length; i++) {
                        Address[] addrs =
                            Address.unpack(messageCursor.getString(ADDRESS_COLUMN_INDICES[i]));
                        cv.put(ADDRESS_LIST_COLUMN_NAMES[i], Address.toHeader(addrs));
                    }
                    // Column 0 of the projection is taken as the row id for the update.
                    bindArray[0] = messageCursor.getString(0);
                    db.update("Message", cv, "_id=?", bindArray);
                }
            } finally {
                messageCursor.close();
            }
        } catch (SQLException e) {
            EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 29 to 30 "
                    + e);
        }
    }

    /**
     * Sets threadTopic of every message to its subject passed through Utility.stripLeadingLabel. A
     * null database or null cursor returns quietly, and an empty table closes the cursor and
     * returns.
     */
    static void populateThreadTopics(SQLiteDatabase db) {
        if (db == null) return;
        Cursor messageCursor = db.query("Message",
                new String[] {"_id", "subject"}, null, null, null, null,
                null);
        // Reading happens in two passes: ids and stripped subjects are gathered first and the
        // cursor is read to its end, then the updates run, so Message is not written while the
        // cursor over it is still being stepped.
        if (messageCursor == null) return;
        try {
            int count = messageCursor.getCount();
            if (count == 0) {
                messageCursor.close();
                return;
            }
            // The two lists stay index-aligned: ids.get(i) is the row whose stripped subject is
            // subjects.get(i).
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> subjects = new ArrayList<String>();
            while (messageCursor.moveToNext()) {
                String subject = messageCursor.getString(1);
                ids.add(messageCursor.getString(0));
                subjects.add(Utility.stripLeadingLabel(subject));
            }
            ContentValues cv = new ContentValues();
            // cv.clear resets the values for each row, so only threadTopic is written and each
            // update hits the single row bound by its id.
            for (int i = 0; i < subjects.size(); i++) {
                cv.clear();
                cv.put("threadTopic", subjects.get(i));
                db.update("Message", cv, "_id=?",
                        new String[] {ids.get(i)});
            }
        } finally {
            messageCursor.close();
        }
    }

    /**
     * Sets every mailbox's messageCount to its actual number of Message rows through a correlated
     * subquery; a mailbox with no messages gets 0. The version 12 step calls this right after
     * adding the column, because existing mailboxes would otherwise all read the default 0.
     */
    @VisibleForTesting
    static void recalculateMessageCount(SQLiteDatabase db) {
        db.execSQL("update Mailbox set messageCount" +
                "= (select count(*) from Message" +
                " where mailboxKey = Mailbox" +
                "._id)");
    }

    /**
     * @return an index creation SQL statement on the table, on the given column.
     */
    static String buildIndexSql(String tableName, String columnName) {
        // Only the table part of the index name is lowercased. Example: ("Attachment",
        // "messageKey") gives "create index attachment_messageKey on Attachment (messageKey);".
        return "create index " + tableName.toLowerCase() + "_" + columnName
                    + " on " + tableName + " (" + columnName + ");";
    }

    /**
     * Copies displayName into serverId for top-level mailboxes, meaning parentKey null or 0, of
     * accounts whose receive HostAuth protocol is imap or pop3. Mailboxes of accounts with any
     * other protocol, and mailboxes with a parent, are not changed.
     */
    @VisibleForTesting
    static void upgradeFromVersion17ToVersion18(SQLiteDatabase db) {
        try {
            // Use SQL to update all pre-existing top-level IMAP/POP3 mailboxes
            db.execSQL("UPDATE Mailbox" +
                    " SET serverId=" +
                    "displayName" +
                    " WHERE Mailbox._id" +
                    " IN ( SELECT Mailbox._id" +
                        " FROM Mailbox,Account," +
                        "HostAuth" +
                        " WHERE " +
                        "(Mailbox.parentKey isnull OR " +
                        "Mailbox.parentKey=0 )" +
                        " AND Mailbox.accountKey=" +
                        "Account._id" +
                        " AND Account.hostAuthKeyRecv" +
                        "=HostAuth._id" +
                        " AND ( HostAuth.protocol='imap'" +
                        " OR HostAuth.protocol='pop3' ) )");
        } catch (SQLException e) {
            EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 17 to 18 "
                    + e);
        }
        // Runs even when the update threw, since the catch only logs, so cached rows cannot keep
        // showing a serverId read before this step.
        ContentCache.invalidateAllCaches();
    }

    @VisibleForTesting
    /**
     * Application upgrade for AccountManager support.  For all imap/pop3 accounts, create
     * an AccountManager account; make eas accounts syncable.
     */
    static void upgradeFromVersion21ToVersion22(SQLiteDatabase db, Context context) {
        // Each account's receive HostAuth is looked up by key. For "eas" no AccountManager account
        // is added; an Account object named by the email address only has its sync state set. For
        // imap and pop3, registerAccountManagerAccount adds the account with the HostAuth
        // password. Any other protocol, or a missing HostAuth row, is skipped.
        try {
            Cursor accountCursor = db.query("Account", ACCOUNT_AUTH_KEY_EMAIL_COLUMNS, null,
                    null, null, null, null);
            String[] bindArray = new String[1];
            try {
                while (accountCursor.moveToNext()) {
                    // Get the HostAuth's protocol and password
                    bindArray[0] = accountCursor.getString(0);
                    Cursor hostAuthCursor = db.query("HostAuth",
                            HOST_AUTH_PROTOCOL_PASSWORD_COLUMNS, "_id=?",
                            bindArray, null, null, null);
                    try {
                        if (hostAuthCursor.moveToFirst()) {
                            // For imap/pop3, create and register an AccountManager account
                            String protocol = hostAuthCursor.getString(0);
                            if ("eas".equals(protocol)) {
                                Account amAccount = new Account(
                                        accountCursor.getString(1),
                                        "com.teltario.exchange");
                                ContentResolver.setIsSyncable(amAccount, "com.teltario.email.provider", 1);
                                ContentResolver.setSyncAutomatically(amAccount,
                                        "com.teltario.email.provider", true);
                            } else if ("imap".equals(protocol) || "pop3".equals(protocol)) {
                                EmailLog.d("EmailProvider",
                                        "Create AccountManager account for " + protocol
                                        + "account: " + accountCursor.getString(1));
                                // The password is taken from HostAuth as it is stored at this
                                // version; convertPasswords changes the stored form only later, at
                                // the 42 to 43 step.
                                registerAccountManagerAccount(context, accountCursor.getString(1),
                                        hostAuthCursor.getString(1));
                            }
                        }
                    } finally {
                        hostAuthCursor.close();
                    }
                }
            } finally {
                accountCursor.close();
            }
        } catch (SQLException e) {
            EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 20 to 21 "
                    + e);
        }
    }

    /**
     * Database helper class for {@link EmailProvider}, which manages the body database.
     */
    public static class BodyDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Version 9 matches the last step of upgradeBodyTable; raising it needs a new step there
         * and the matching column in createBodyTable. A null factory gives the default cursor.
         */
        BodyDatabaseHelper(Context context, String name) {
            super(context, name, null, 9);
        }

        /**
         * A new body database gets the full current schema at once, so upgradeBodyTable never runs
         * for it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            EmailLog.d("EmailProvider", "Creating EmailProviderBody database");
            DBHelper.createBodyTable(db);
        }

        /**
         * Nothing is done on each open; all schema work happens in onCreate and onUpgrade.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        /**
         * SQLiteOpenHelper calls this only when the stored version is below 9, passing that stored
         * version as oldVersion.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DBHelper.upgradeBodyTable(db, oldVersion, newVersion);
        }

    }

    /**
     * Database helper class for {@link EmailProvider}.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept for the upgrade steps that reach AccountManager and the one that starts the
         * background rearrangement.
         */
        Context mContext;

        /**
         * Rewrites every HostAuth password through PasswordConversionDBVersion43.encrypt, one
         * update per row by id. It runs once, at the 42 to 43 step; running it again would pass
         * the already converted value through encrypt a second time. An SQLException ends the loop
         * and is only logged, and oldVersion still moves to 43.
         */
        private void convertPasswords(SQLiteDatabase db) {
            ContentValues cv = new ContentValues();
            try {
                Cursor c = db.query("HostAuth", new String[]{ "_id", "password"}, null, null, null, null, null);
                try {
                    while (c.moveToNext()) {
                        String id = c.getString(0);
                        String password = c.getString(1);
                        // cv only holds "password", overwritten on each pass, so each update
                        // writes just that row's new value.
                        cv.put("password", PasswordConversionDBVersion43.encrypt(password));
                        db.update("HostAuth", cv, "_id=?", new String[] {id});
                    }
                } finally {
                    c.close();
                }
            } catch (SQLException e) {
                EmailLog.w("EmailProvider", "Exception occurs in convertPasswrod42to43");
            }
        }

        /**
         * Set the wifi truncation size to 7 for EAS accounts whose protocol version is 12.0 or
         * above.
         */
        private void processWifiTruncationSize(SQLiteDatabase db) {
            // Example: an "eas" account with protocolVersion "12.1" parses to 12.1, which is at
            // least 12.0, so it gets 7; one with "2.5", a null version, or a non-eas protocol
            // keeps the column default 6 added just before this call.
            try {
                Cursor accountCursor = db.query("Account", new String[] {"_id", "protocolVersion", "hostAuthKeyRecv"},
                        null, null, null, null, null);
                ContentValues cv = new ContentValues();
                String[] bindArray = new String[1];
                try {
                    while (accountCursor.moveToNext()) {
                        // Get the HostAuth's protocol
                        bindArray[0] = accountCursor.getString(2);
                        Cursor hostAuthCursor = db.query("HostAuth",
                                new String[] {"protocol"}, "_id=?",
                                bindArray, null, null, null);
                        try {
                            if (hostAuthCursor.moveToFirst()) {
                                // set the wifi truncation size to 7
                                String protocol = hostAuthCursor.getString(0);
                                if ("eas".equals(protocol)) {
                                    String id = accountCursor.getString(0);
                                    String protocolVersion = accountCursor.getString(1);
                                    // The null check comes first so a missing version string is
                                    // skipped instead of reaching Double.valueOf.
                                    if (protocolVersion != null && Double.valueOf(protocolVersion) >= 12.0) {
                                        cv.put("AEtruncationSizeWifi", 7);
                                        db.update("Account", cv, "_id=?", new String[] {id});
                                    }
                                }
                            }
                        } finally {
                            hostAuthCursor.close();
                        }
                    }
                } finally {
                    accountCursor.close();
                }
            } catch (SQLException e) {
                // The exception is rethrown after logging; the 41 to 42 step's catch then logs it
                // again and moves oldVersion on.
                EmailLog.w("EmailProvider", "Exception occurs in processWifiTruncationSizeForEas" + e);
                throw e;
            }
        }

        /**
         * Renames Account aside, creates the version 41 Account table, copies the listed columns
         * by name, drops the backup and restores the delete trigger. Columns not in the list take
         * their defaults, e.g. AEdownloadNumber 25 and AEbackupFreq 15. Every listed column must
         * exist in the old table or the INSERT throws, which is why onUpgrade checks for
         * AEautoCcBccSender before choosing this variant.
         */
        private void rebuildAccountTableForPad(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE Account RENAME TO Account_Backup;");
                // The copy below needs the new table to have every column the INSERT names;
                // createAccountTable41 provides them.
                createAccountTable41(db);
                db.execSQL("INSERT INTO Account (_id, displayName, emailAddress, syncKey, syncLookback, syncInterval, hostAuthKeyRecv, hostAuthKeySend, flags, isDefault, compatibilityUuid, senderName, ringtoneUri, protocolVersion, newMessageCount, securityFlags, securitySyncKey, signature, policyKey, notifiedMessageId, notifiedMessageCount, AEoofEnabled,AEoofStartTime, AEoofEndTime, AEoofReplyMessage, AEoofBodyType, AEtruncationSize, AEpeakTimeSyncInterval, AEpeakTimeDays, AEpeakTimeStartTime, AEpeakTimeEndTime, AEautoCcBccSender) "
                        + "SELECT _id, displayName, emailAddress, syncKey, syncLookback, syncInterval, hostAuthKeyRecv, hostAuthKeySend, flags, isDefault, compatibilityUuid, senderName, ringtoneUri, protocolVersion, newMessageCount, securityFlags, securitySyncKey, signature, policyKey, notifiedMessageId, notifiedMessageCount, AEoofEnabled,AEoofStartTime, AEoofEndTime, AEoofReplyMessage, AEoofBodyType, AEtruncationSize, AEpeakTimeSyncInterval, AEpeakTimeDays, AEpeakTimeStartTime, AEpeakTimeEndTime, AEautoCcBccSender FROM Account_Backup;");
                db.execSQL("DROP TABLE Account_Backup;");
                // account_delete went with the renamed table: the new one gets it back.
                DBHelper.createAccountDeleteTrigger(db);
            } catch (SQLException e) {
                EmailLog.w("EmailProvider", "Exception in upgradeFromPad40 " + e);
                throw e;
            }
        }

        /**
         * Same steps as rebuildAccountTableForPad; only the copied columns differ. This list
         * leaves out AEautoCcBccSender, which takes its default 0, and copies AEdownloadNumber,
         * AEbackupFreq and AEbackupPeakTimeFreq instead. onUpgrade uses it when the old table has
         * no AEautoCcBccSender column.
         */
        private void rebuildAccountTableForPadFone(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE Account RENAME TO Account_Backup;");
                createAccountTable41(db);
                db.execSQL("INSERT INTO Account (_id, displayName, emailAddress, syncKey, syncLookback, syncInterval, hostAuthKeyRecv, hostAuthKeySend, flags, isDefault, compatibilityUuid, senderName, ringtoneUri, protocolVersion, newMessageCount, securityFlags, securitySyncKey, signature, policyKey, notifiedMessageId, notifiedMessageCount, AEoofEnabled,AEoofStartTime, AEoofEndTime, AEoofReplyMessage, AEoofBodyType, AEtruncationSize, AEpeakTimeSyncInterval, AEpeakTimeDays, AEpeakTimeStartTime, AEpeakTimeEndTime, AEdownloadNumber, AEbackupFreq, AEbackupPeakTimeFreq) "
                        + "SELECT _id, displayName, emailAddress, syncKey, syncLookback, syncInterval, hostAuthKeyRecv, hostAuthKeySend, flags, isDefault, compatibilityUuid, senderName, ringtoneUri, protocolVersion, newMessageCount, securityFlags, securitySyncKey, signature, policyKey, notifiedMessageId, notifiedMessageCount, AEoofEnabled,AEoofStartTime, AEoofEndTime, AEoofReplyMessage, AEoofBodyType, AEtruncationSize, AEpeakTimeSyncInterval, AEpeakTimeDays, AEpeakTimeStartTime, AEpeakTimeEndTime, AEdownloadNumber, AEbackupFreq, AEbackupPeakTimeFreq FROM Account_Backup;");
                db.execSQL("DROP TABLE Account_Backup;");
                // account_delete went with the renamed table: the new one gets it back.
                DBHelper.createAccountDeleteTrigger(db);
            } catch (SQLException e) {
                EmailLog.w("EmailProvider", "Exception in upgradeFromPadFone40 " + e);
                throw e;
            }
        }

        /**
         * Account as of version 41: it has no syncCalendarLookback, maxAttachmentSize or
         * AEtruncationSizeWifi, which the 41 to 42 step adds right after. Using createAccountTable
         * here instead would make those alters fail on duplicate columns. Any SQLException is
         * logged and rethrown to the rebuild method that called it.
         */
        private void createAccountTable41(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE Account (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName text, emailAddress text, syncKey text, syncLookback integer, syncInterval text, hostAuthKeyRecv integer, hostAuthKeySend integer, flags integer, isDefault integer, compatibilityUuid text, senderName text, ringtoneUri text, protocolVersion text," +
                        " newMessageCount integer, securityFlags integer, securitySyncKey text, signature text, policyKey integer, notifiedMessageId integer, notifiedMessageCount integer," +
                        " AEoofEnabled interger not null default 0, AEoofStartTime text, AEoofEndTime text, AEoofReplyMessage text, AEoofBodyType text, AEoofReplyOutDomainMessage text, AEoofReplyOutDomainBodyType text, AEoofReplyToAllOutDomain integer not null default 0, AEtruncationSize interger not null default 2, AEpeakTimeSyncInterval integer not null default -1, AEpeakTimeDays integer not null default 0, " +
                        "AEpeakTimeStartTime integer not null default 0, AEpeakTimeEndTime integer not null default 1439," +
                        " AEautoCcBccSender interger not null default 0, AEdownloadNumber integer not null default 25, AEbackupFreq integer not null default 15, AEbackupPeakTimeFreq integer not null default 15);");
            } catch (SQLException e) {
                EmailLog.w("EmailProvider", "Exception in createAccountTable41 " + e);
                throw e;
            }
        }

        /**
         * SQLiteOpenHelper compares 49 with the version stored in the file to choose onCreate,
         * onUpgrade or onDowngrade; raising it needs a new block at the end of onUpgrade.
         */
        DatabaseHelper(Context context, String name) {
            super(context, name, null, 49);
            mContext = context;
        }

        /**
         * A new database gets the current schema here and skips onUpgrade entirely, including the
         * background attachment rearrangement. Each trigger is created with the table it is
         * attached to, and host_auth_delete needs HostAuth, so createOAuth2CredentialTable must
         * stay after createHostAuthTable.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            EmailLog.d("EmailProvider", "Creating EmailProvider database");
            // Create all tables here
            DBHelper.createMessageTables(db);
            DBHelper.createAttachmentTable(db);
            DBHelper.createMailboxTable(db);
            DBHelper.createHostAuthTable(db);
            DBHelper.createAccountTable(db);
            DBHelper.createPolicyTable(db);
            DBHelper.createQuickResponseTable(db);
            DBHelper.createOAuth2CredentialTable(db);
        }

        /**
         * Only a version 48 database is handled: this reverses the 47 to 48 step, which changed
         * syncLookback 6 to -3, by folding -3, 6 and 7 back to 6. Example: an account with
         * syncLookback -3 ends up with 6. Any other old version changes nothing.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                // Both updates share one try, so if the Account update fails the Mailbox update is
                // skipped and only a log line is written.
                case 48:
                    // downgrade 48 to 47
                    // set syncLookback values -3, 6 and 7 to 6
                    try {
                        db.execSQL("UPDATE Account SET "
                                + "syncLookback=6 WHERE "
                                + "syncLookback IN (-3, 6, 7)");

                        db.execSQL("UPDATE Mailbox SET "
                                + "syncLookback=6 WHERE "
                                + "syncLookback IN (-3, 6, 7)");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception downgrading EmailProvider.db from 48 to 47 " + e);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Nothing is done on each open.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        /**
         * Below 5 nothing is migrated: AccountManager accounts of the listed type are removed and
         * the main tables are rebuilt empty. Otherwise every block handles one version and sets
         * oldVersion to the next, so the blocks must stay in ascending order, and a version 30
         * database runs every block from 30 on. Most blocks log an SQLException and advance
         * anyway, so a failed step is not retried later.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 5) {
                // removeAccount is started with no callback or handler, and the futures it returns
                // are not waited on.
                for (Account account : AccountManager.get(mContext).getAccountsByType("com.teltario.exchange")) {
                    AccountManager.get(mContext).removeAccount(account, null, null);
                }
                // Each recreate method swallows a failed drop and then creates the table again
                // with the current schema.
                DBHelper.recreateMessageTables(db, oldVersion, newVersion);
                DBHelper.recreateAttachmentTable(db, oldVersion, newVersion);
                DBHelper.recreateMailboxTable(db, oldVersion, newVersion);
                DBHelper.recreateHostAuthTable(db, oldVersion, newVersion);
                DBHelper.recreateAccountTable(db, oldVersion, newVersion);
            } else {
                // Upgrade to version 6 - add syncServerTimeStamp column to message tables
                if (oldVersion == 5) {
                    // The three alters share one try, so if the first fails the other two are
                    // skipped and the failure is only logged.
                    try {
                        db.execSQL("alter table Message add column " +
                                "syncServerTimeStamp integer;");
                        db.execSQL("alter table Message_Updates add column " +
                                "syncServerTimeStamp integer;");
                        db.execSQL("alter table Message_Deletes add column " +
                                "syncServerTimeStamp integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from v5 to v6",
                                e);
                    }
                    // Set outside the try, so the chain moves on even when the alters failed.
                    oldVersion = 6;
                }

                // Upgrade to version 7 - recreate the mailbox_delete trigger
                if (oldVersion == 6) {
                    // This step has no try: if the drop or create throws, the exception leaves
                    // onUpgrade. The new trigger body matches the one createMailboxTable creates.
                    db.execSQL("drop trigger mailbox_delete;");
                    db.execSQL("create trigger mailbox_delete before delete on "
                            + "Mailbox"
                            + " begin delete from Message"
                            + "  where mailboxKey=old._id"
                            + ";" + " delete from Message_Updates"
                            + "  where mailboxKey=old._id"
                            + ";" + " delete from Message_Deletes"
                            + "  where mailboxKey=old._id"
                            + ";" + " end");
                    oldVersion = 7;
                }

                // Upgrade to version 8 - add securityFlags column
                if (oldVersion == 7) {
                    // The new column is nullable with no default, so existing accounts read null.
                    try {
                        db.execSQL("alter table Account add column " +
                                "securityFlags integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 7 to 8 "
                                + e);
                    }
                    oldVersion = 8;
                }

                // Upgrade to version 9 - add securitySyncKey and signature columns
                if (oldVersion == 8) {
                    try {
                        db.execSQL("alter table Account add column " +
                                "securitySyncKey text;");
                        db.execSQL("alter table Account add column " +
                                "signature text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 8 to 9 "
                                + e);
                    }
                    oldVersion = 9;
                }

                // Upgrade to version 10 - add meetingInfo column to message tables
                if (oldVersion == 9) {
                    try {
                        // The column goes into all three message tables so the shadow tables keep
                        // the same columns as Message.
                        db.execSQL("alter table Message add column " +
                                "meetingInfo text;");
                        db.execSQL("alter table Message_Updates add column " +
                                "meetingInfo text;");
                        db.execSQL("alter table Message_Deletes add column " +
                                "meetingInfo text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 9 to 10 " + e);
                    }
                    oldVersion = 10;
                }

                // Upgrade to version 11 - add content and flags columns
                if (oldVersion == 10) {
                    // Both Attachment columns share one try; a failure on content skips flags.
                    try {
                        db.execSQL("alter table Attachment add column " +
                                "content text;");
                        db.execSQL("alter table Attachment add column " +
                                "flags integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 10 to 11 " + e);
                    }
                    oldVersion = 11;
                }

                // Upgrade to version 12 - add content blob
                if (oldVersion == 11) {
                    // content_bytes is a blob column, unlike the text content column added in the
                    // previous step.
                    try {
                        db.execSQL("alter table Attachment add column " +
                                "content_bytes blob;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 11 to 12 " + e);
                    }
                    oldVersion = 12;
                }

                // Upgrade to version 13 - add message count to mailbox
                if (oldVersion == 12) {
                    // The column is created not null with default 0, then recalculateMessageCount
                    // replaces those zeros with the real counts; a failure in either is only
                    // logged.
                    try {
                        db.execSQL("alter table Mailbox add column " +
                                "messageCount integer not null default 0;");
                        // Runs only if the alter succeeded, since both calls are inside the same
                        // try.
                        DBHelper.recalculateMessageCount(db);
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 12 to 13 " + e);
                    }
                    oldVersion = 13;
                }

                // Upgrade to version 14 - add snippet column to message
                if (oldVersion == 13) {
                    // Only Message gets snippet in this step; the next step adds it to the two
                    // shadow tables.
                    try {
                        db.execSQL("alter table Message add column " +
                                "snippet text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 13 to 14 "
                                + e);
                    }
                    oldVersion = 14;
                }

                // Upgrade to version 15 - add snippet to the delete and update tables
                if (oldVersion == 14) {
                    // Brings the shadow tables level with Message after the previous step.
                    try {
                        db.execSQL("alter table Message_Deletes add column " +
                                "snippet text;");
                        db.execSQL("alter table Message_Updates add column " +
                                "snippet text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 14 to 15 "
                                + e);
                    }
                    oldVersion = 15;
                }

                // Upgrade to version 16 - add accountKey to Attachment
                if (oldVersion == 15) {
                    // The new column is filled below from each attachment's message.
                    try {
                        db.execSQL("alter table Attachment add column " +
                                "accountKey integer;");
                        // The correlated subquery copies the accountKey of the message named by
                        // messageKey; an attachment whose message no longer exists gets null.
                        db.execSQL("update Attachment set " +
                                "accountKey" +
                                "= (SELECT Message.accountKey" +
                                " from Message where Message." +
                                "_id = Attachment." +
                                "messageKey)");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 15 to 16 "
                                + e);
                    }
                    oldVersion = 16;
                }

                // Upgrade to version 17 - add parentKey column for inferred hierarchy
                if (oldVersion == 16) {
                    // parentKey starts out null for every mailbox; upgradeFromVersion17ToVersion18
                    // treats both null and 0 as top level.
                    try {
                        db.execSQL("alter table Mailbox add column " +
                                "parentKey integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 16 to 17 "
                                + e);
                    }
                    oldVersion = 17;
                }

                // Upgrade to version 18 - use display names as server ids of top-level
                // IMAP/POP3 mailboxes
                if (oldVersion == 17) {
                    // This helper catches its own SQLException and clears ContentCache, so the
                    // chain always advances to 18 here.
                    DBHelper.upgradeFromVersion17ToVersion18(db);
                    oldVersion = 18;
                }

                // Adds policyKey, replaces account_delete so it also removes the Policy row,
                // creates Policy, then moves the old security flags into it. The table has to
                // exist before convertPolicyFlagsToPolicyTable inserts into it, and everything
                // shares one try, so a failure skips all later parts of this step.
                if (oldVersion == 18) {
                    try {
                        db.execSQL("alter table Account add column " +
                                "policyKey integer;");
                        // The old trigger is dropped first because creating a trigger under an
                        // existing name throws.
                        db.execSQL("drop trigger account_delete;");
                        db.execSQL("create trigger account_delete before delete on " +
                                "Account" +
                                " begin" + " delete from Mailbox" +
                                " where accountKey=old." +
                                "_id" +
                                ";" + " delete from HostAuth" +
                                " where _id=old." +
                                "hostAuthKeyRecv" +
                                ";" + " delete from HostAuth" +
                                " where _id=old." +
                                "hostAuthKeySend" +
                                ";" + " delete from Policy" +
                                " where _id=old." +
                                "policyKey" +
                                ";" + " end");
                        // From here Policy has the current schema, since createPolicyTable always
                        // creates every current column.
                        DBHelper.createPolicyTable(db);
                        DBHelper.convertPolicyFlagsToPolicyTable(db);
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 18 to 19 "
                                + e);
                    }
                    oldVersion = 19;
                }

                // All ten alters share one try; the first failing one skips the rest, and the
                // error is only logged.
                if (oldVersion == 19) {
                    try {
                        db.execSQL("alter table Policy add column " +
                                "requireManualSyncRoaming integer;");
                        db.execSQL("alter table Policy add column " +
                                "dontAllowCamera integer;");
                        db.execSQL("alter table Policy add column " +
                                "dontAllowAttachments integer;");
                        db.execSQL("alter table Policy add column " +
                                "dontAllowHtml integer;");
                        db.execSQL("alter table Policy add column " +
                                "maxAttachmentSize integer;");
                        db.execSQL("alter table Policy add column " +
                                "maxTextTruncationSize integer;");
                        db.execSQL("alter table Policy add column " +
                                "maxHTMLTruncationSize integer;");
                        db.execSQL("alter table Policy add column " +
                                "maxEmailLookback integer;");
                        db.execSQL("alter table Policy add column " +
                                "maxCalendarLookback integer;");
                        db.execSQL("alter table Policy add column " +
                                "passwordRecoveryEnabled integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 19 to 20 "
                                + e);
                    }
                    oldVersion = 20;
                }

                // lastSeenMessageKey is nullable with no default, so existing mailboxes read null.
                if (oldVersion == 20) {
                    try {
                        db.execSQL("alter table Mailbox add column " +
                                "lastSeenMessageKey integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 20 to 21 "
                                + e);
                    }
                    oldVersion = 21;
                }

                // Needs mContext, since the helper adds AccountManager accounts and sets sync
                // state for existing accounts.
                if (oldVersion == 21) {
                    DBHelper.upgradeFromVersion21ToVersion22(db, mContext);
                    oldVersion = 22;
                }

                if (oldVersion == 22) {
                    // Add the lastTouchedTime column to the mailbox table.
                    DBHelper.addMailboxLastTouchedColumn(db);
                    oldVersion = 23;
                }

                if (oldVersion == 23) {
                    // Add the certAlias column to the HostAuth table.
                    DBHelper.addHostAuthCertAliasColumn(db);
                    oldVersion = 24;
                }

                if (oldVersion == 24) {
                    // Add the QuickResponse table.
                    DBHelper.upgradeToQuickResponseTable(db);
                    oldVersion = 25;
                }

                if (oldVersion == 25) {
                    // add IMAP search support flag to all imap accounts
                    DBHelper.markImapAccountFlags(db);
                    oldVersion = 26;
                }

                // The column goes into all three message tables, keeping the shadow tables in step
                // with Message.
                if (oldVersion == 26) {
                    try {
                        db.execSQL("alter table Message add column " +
                                "protocolSearchInfo text;");
                        db.execSQL("alter table Message_Deletes add column " +
                                "protocolSearchInfo text;");
                        db.execSQL("alter table Message_Updates add column " +
                                "protocolSearchInfo text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 26 to 27 "
                                + e);
                    }
                    oldVersion = 27;
                }

                // Both Account columns are nullable with no default.
                if (oldVersion == 27) {
                    try {
                        db.execSQL("alter table Account add column " +
                                "notifiedMessageId integer;");
                        db.execSQL("alter table Account add column " +
                                "notifiedMessageCount integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 27 to 28 "
                                + e);
                    }
                    oldVersion = 28;
                }

                // One try covers the out-of-office, truncation, peak time and thread topic
                // columns, so the first failing alter skips every later one. Defaults such as 1439
                // for AEpeakTimeEndTime fill existing rows.
                if (oldVersion == 28) {
                    try {
                        // Out of office columns
                        db.execSQL("alter table Account add column " +
                                "AEoofEnabled integer;");
                        db.execSQL("alter table Account add column " +
                                "AEoofStartTime text;");
                        db.execSQL("alter table Account add column " +
                                "AEoofEndTime text;");
                        db.execSQL("alter table Account add column " +
                                "AEoofReplyMessage text;");
                        db.execSQL("alter table Account add column " +
                                "AEoofBodyType text;");
                        // Truncation columns
                        db.execSQL("alter table Message add column " +
                                "AEtruncated integer;");
                        db.execSQL("alter table Message_Deletes add column " +
                                "AEtruncated integer;");
                        db.execSQL("alter table Message_Updates add column " +
                                "AEtruncated integer;");
                        db.execSQL("alter table Account add column " +
                                "AEtruncationSize interger not null default 2;");
                        // Peak time columns
                        db.execSQL("alter table Account add column " +
                                "AEpeakTimeSyncInterval interger not null default -1;");
                        db.execSQL("alter table Account add column " +
                                "AEpeakTimeDays integer not null default 0;");
                        db.execSQL("alter table Account add column " +
                                "AEpeakTimeStartTime integer not null default 0;");
                        db.execSQL("alter table Account add column " +
                                "AEpeakTimeEndTime integer not null default 1439;");
                        // Thread topic columns
                        db.execSQL("alter table Message add column " +
                                "threadTopic text;");
                        db.execSQL("alter table Message_Deletes add column " +
                                "threadTopic text;");
                        db.execSQL("alter table Message_Updates add column " +
                                "threadTopic text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 28 to 29 "
                                + e);
                    }
                    // Runs after the try even when an alter failed, filling threadTopic for all
                    // existing messages from their subjects.
                    DBHelper.populateThreadTopics(db);
                    oldVersion = 29;
                }

                if (oldVersion == 29) {
                    // Add columns for enforced and unsupported policies
                    try {
                        db.execSQL("alter table Policy add column " +
                                "protocolPoliciesEnforced text;");
                        db.execSQL("alter table Policy add column " +
                                "protocolPoliciesUnsupported text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 28 to 29 "
                                + e);
                    }
                    // Runs outside the try, after the Policy columns, and catches its own
                    // SQLException.
                    DBHelper.convertAddressListsToColumns(db);
                    oldVersion = 30;
                }

                // Both Mailbox columns are added with no default, so existing rows read null.
                if (oldVersion == 30) {
                    // Add columns for UI status and result.
                    try {
                        db.execSQL("alter table Mailbox add column " +
                                "uiSyncStatus integer;");
                        db.execSQL("alter table Mailbox add column " +
                                "uiLastSyncResult integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 30 to 31 "
                                + e);
                    }
                    oldVersion = 31;
                }

                // The added columns have no default, so the two updates below set existing nulls
                // to 0.
                if (oldVersion == 31) {
                    // Add columns for message notifications.
                    try {
                        db.execSQL("alter table Mailbox add column " +
                                "lastNotifiedMessageKey integer;");
                        db.execSQL("alter table Mailbox add column " +
                                "lastNotifiedMessageCount integer;");
                        // Only rows still null are touched, so a value already set is kept.
                        db.execSQL("update Mailbox" +
                                " set lastNotifiedMessageKey=0 where " +
                                "lastNotifiedMessageKey IS NULL");
                        db.execSQL("update Mailbox" +
                                " set lastNotifiedMessageCount=0 where " +
                                "lastNotifiedMessageCount IS NULL");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 31 to 32 "
                                + e);
                    }
                    oldVersion = 32;
                }

                // All three Attachment columns are nullable with no default.
                if (oldVersion == 32) {
                    // Add columns for UI status and destination and download size.
                    try {
                        db.execSQL("alter table Attachment add column " +
                                "uiState integer;");
                        db.execSQL("alter table Attachment add column " +
                                "uiDestination integer;");
                        db.execSQL("alter table Attachment add column " +
                                "uiDownloadedSize integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 32 to 33 "
                                + e);
                    }
                    oldVersion = 33;
                }

                // totalCount is nullable, so existing mailboxes read null until something sets it.
                if (oldVersion == 33) {
                    // Add column for totalCount with table Mailbox.
                    try {
                        db.execSQL("alter table Mailbox add column " +
                                "totalCount integer;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 33 to 34 "
                                + e);
                    }
                    oldVersion = 34;
                }

                // Versions 34, 35 and 36 need no schema work; this block and the next only move
                // oldVersion to 37.
                if (oldVersion == 34) {
                    // No schema change
                    oldVersion = 35;
                }

                if (oldVersion == 35
                        || oldVersion == 36) {
                    oldVersion = 37;
                }

                // Adds threadTopic to Message; a failure, such as a column that already exists, is
                // logged and the chain moves to 38.
                if (oldVersion == 37) {
                    try {
                        db.execSQL("alter table Message add column " +
                                "threadTopic text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 37 to 38 " + e);
                    }
                    oldVersion = 38;
                }

                // Adds threadTopic to the two shadow tables; failures are only logged.
                if (oldVersion == 38) {
                    try {
                        db.execSQL("alter table Message_Deletes add column " +
                                "threadTopic text;");
                        db.execSQL("alter table Message_Updates add column " +
                                "threadTopic text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 38 to 39 " + e);
                    }

                    oldVersion = 39;
                }

                // AEimportance defaults to 1 here, the same as in createMessageTables, so existing
                // and new messages read the same value when none is given.
                if (oldVersion == 39) {
                    try {
                        db.execSQL("alter table Message add column " +
                                "AEimportance"
                                + " integer not null default 1;");
                        db.execSQL("alter table Message_Deletes add column " +
                                "AEimportance integer not null default 1;");
                        db.execSQL("alter table Message_Updates add column " +
                                "AEimportance integer not null default 1;");
                        db.execSQL("alter table Account add column " +
                                "AEautoCcBccSender integer not null default 0;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 39 to 40 " + e);
                    }

                    oldVersion = 40;
                }

                // tableHasColumn picks the rebuild: with AEautoCcBccSender present, the Pad
                // variant copies it; without it, the PadFone variant copies the download and
                // backup columns instead. Either rebuild rethrows on failure, which skips the
                // Mailbox and Attachment changes below.
                if (oldVersion == 40) {
                    try {
                        if (DBHelper.tableHasColumn(db, "Account",
                                "AEautoCcBccSender")) {
                            rebuildAccountTableForPad(db);
                        } else {
                            rebuildAccountTableForPadFone(db);
                        }

                        // The new column is not null with default 0, then the next update
                        // overwrites it for every mailbox.
                        db.execSQL("alter table Mailbox add column " +
                                "AEsyncLookbackPace"
                                + " integer not null default 0;");
                        // Seeds each mailbox's AEsyncLookbackPace from its own syncLookback; e.g.
                        // a mailbox with syncLookback 3 gets 3.
                        db.execSQL("update Mailbox set " +
                                "AEsyncLookbackPace"
                                + " = syncLookback;");

                        // AEfilePath is nullable, so existing attachments read null.
                        db.execSQL("alter table Attachment add column " +
                                "AEfilePath text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 40 to 41 " + e);
                    }

                    oldVersion = 41;
                }

                // The three columns are added first, so processWifiTruncationSize can write
                // AEtruncationSizeWifi; every account starts at its default 6 before that.
                if (oldVersion == 41) {
                    try {
                        db.execSQL("alter table Account add column " +
                                "syncCalendarLookback"
                                + " integer not null default 4;");
                        db.execSQL("alter table Account add column " +
                                "maxAttachmentSize"
                                + " integer not null default 0;");

                        db.execSQL("alter table Account add column " +
                                "AEtruncationSizeWifi"
                                + " integer not null default 6;");

                        // set up the value of AEtruncationSizeWifi
                        processWifiTruncationSize(db);

                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 41 to 42 " + e);
                    }
                    oldVersion = 42;
                }

                // convertPasswords catches its own SQLException, so the chain always advances to
                // 43 here.
                if (oldVersion == 42) {
                    convertPasswords(db);
                    oldVersion = 43;
                }

                if (oldVersion == 43) {
                    try {
                        // Only values equal to 0 become -1; every other truncation size is left
                        // unchanged.
                        db.execSQL("UPDATE Policy SET " +
                                "maxTextTruncationSize=-1 WHERE " +
                                "maxTextTruncationSize=0");
                        db.execSQL("UPDATE Policy SET " +
                                "maxHTMLTruncationSize=-1 WHERE " +
                                "maxHTMLTruncationSize=0");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 43 to 44 " + e);
                    }
                    oldVersion = 44;
                }

                // The default 0 fills the new column for existing Policy rows.
                if (oldVersion == 44) {
                    try {
                        db.execSQL("ALTER TABLE Policy ADD COLUMN " +
                                "passwordAlphaNumericRequired INTEGER NOT NULL DEFAULT 0;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider", "Exception upgrading EmailProvider.db from 44 to 45 " + e);
                    }
                    oldVersion = 45;
                }

                // Two columns go into each of the three message tables inside one try; the first
                // failure skips the remaining alters.
                if (oldVersion == 45) {
                    try {
                        // Add columns for conversation header control
                        db.execSQL("alter table Message add column " +
                                "AReferences text;");
                        db.execSQL("alter table Message_Deletes add column "
                                + "AReferences text;");
                        db.execSQL("alter table Message_Updates add column " +
                                "AReferences text;");

                        db.execSQL("alter table Message add column " +
                                "AConversationId text;");
                        db.execSQL("alter table Message_Deletes add column " +
                                "AConversationId text;");
                        db.execSQL("alter table Message_Updates add column " +
                                "AConversationId text;");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 45 to 46 " + e);
                    }
                    oldVersion = 46;
                }

                if (oldVersion == 46) {
                    try {
                        // The table and its trigger are created before HostAuth gets the key
                        // column; the trigger names that column only in its body, which SQLite
                        // reads when the trigger fires.
                        DBHelper.createOAuth2CredentialTable(db);

                        db.execSQL("alter table HostAuth"
                                + " add oauth2CredentialKey integer");

                        // Every existing HostAuth row is set to -1, which matches no
                        // OAuth2Credential id, since autoincrement ids start at 1.
                        db.execSQL("update HostAuth set "
                                + "oauth2CredentialKey=-1");
                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 46 to 47 " + e);
                    }
                    oldVersion = 47;
                }

                if (oldVersion == 47) {
                    try {
                        // set syncLookback values from 6 to -3
                        db.execSQL("UPDATE Account SET "
                                + "syncLookback=-3 WHERE "
                                + "syncLookback = 6");

                        db.execSQL("UPDATE Mailbox SET "
                                + "syncLookback=-3 WHERE "
                                + "syncLookback = 6");

                    } catch (SQLException e) {
                        EmailLog.w("EmailProvider",
                                "Exception upgrading EmailProvider.db from 47 to 48 " + e);
                    }
                    // onDowngrade reverses this step by turning -3 back into 6.
                    oldVersion = 48;
                }

                // The 48 to 49 step only starts the background rearrangement, which runs on its
                // own helper and is not waited for; oldVersion is not advanced because no block
                // follows.
                if (oldVersion == 48) {
                    // Rearrange attachments in the background
                    DBHelper.upgradeDatabaseInBackground(mContext);
                }
            }
        }
    }

}
