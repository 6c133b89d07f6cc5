/*
 * Sends ActiveSync commands for one account and reads their answers. Every request goes through
 * send; sendCommand adds one retry after provision on status 449, and post also demands status 200
 * and buffers the whole answer. Each operation builds a Serializer body, posts it and reads the
 * answer with a FolderSyncParser, a MessageFetchParser or an inline Parser that leaves its results
 * in one-element arrays. The account's policy key, set by provision, goes out in the header of
 * every later request; syncMailbox must set mMailbox before sync runs, and stop is checked between
 * sync rounds.
 */
package com.android.exchange;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.android.emailcommon.Device;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.adapter.AbstractSyncAdapter;
import com.android.exchange.adapter.Serializer;

import com.android.email.NotificationController;
import com.android.email.SecurityPolicy;
import com.android.email.mail.MessageSync;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.OOFSettings;
import com.android.exchange.adapter.EmailSyncAdapter;
import com.android.exchange.adapter.FolderSyncParser;
import com.android.exchange.adapter.MessageFetchParser;
import com.android.exchange.adapter.OOFSettingParser;
import com.android.exchange.adapter.Parser;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Talks Exchange ActiveSync for one account: each command is an HTTP POST of a WBXML body to
 * the account's server, in the protocol version the account has agreed with it.
 */
public class EasSyncService {
    /**
     * checkSettings keeps the highest server version found in this list, comparing as numbers: a
     * server offering "2.5,12.0,14.1" gives "14.1".
     */
    static final List<String> SUPPORTED_VERSIONS = Arrays.asList("2.5", "12.0", "12.1", "14.0", "14.1");
    public final Context mContext;
    public final ContentResolver mContentResolver;
    public final Account mAccount;
    /** The folder being synced. */
    public Mailbox mMailbox;
    /**
     * Fixed at construction, with 2.5 when the account has no version; it chooses the Class
     * element, the SendMail form and the fetch command, and String.valueOf turns 12.0 into the
     * "12.0" sent in the header.
     */
    public final double mProtocolVersionDouble;
    /** Messages the server no longer has are deleted here too. */
    public boolean mDeleteStaleMessages;
    /** Why the sync runs; 0 is a sync the user asked for. */
    public int syncReason;
    /**
     * stop takes this lock, so it waits for any writer that holds getSynchronizer() before the
     * stop flag is set.
     */
    private final Object mSynchronizer = new Object();
    /**
     * volatile so that the sync loop sees a stop without taking the lock.
     */
    private volatile boolean mStopped;

    public EasSyncService(Context context, Account account) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mAccount = account;
        mProtocolVersionDouble = account.mProtocolVersion == null ? 2.5 : Double.parseDouble(account.mProtocolVersion);
    }

    /** Held while a response is written to the provider, so that a stop waits for it. */
    public Object getSynchronizer() {
        return mSynchronizer;
    }

    public boolean isStopped() {
        return mStopped;
    }

    public void stop() {
        synchronized (mSynchronizer) {
            mStopped = true;
        }
    }

    /**
     * On status 449, provision runs; when it succeeds the first response is closed and the same
     * body is sent again, now with the new policy key in its header. When provision returns false,
     * the 449 response itself goes back to the caller, so post reports it as a failed command.
     */
    public EasResponse sendCommand(String command, byte[] body) throws IOException {
        EasResponse response = send("POST", command, body);
        boolean retry;
        try {
            retry = response.getStatus() == 449 && provision();
        } catch (IOException e) {
            response.close();
            throw e;
        }
        if (retry) {
            // The server wants the device to take its policy first
            response.close();
            response = send("POST", command, body);
        }
        return response;
    }

    private EasResponse send(String method, String command, byte[] body) throws IOException {
        HostAuth hostAuth = mAccount.getRecvAuth(mContext);
        boolean ssl = (hostAuth.mFlags & HostAuth.FLAG_SSL) != 0;
        // The port is added only when positive; otherwise the scheme's default port is used.
        Uri.Builder builder = new Uri.Builder().scheme(ssl ? "https" : "http")
                .encodedAuthority(hostAuth.mAddress + (hostAuth.mPort > 0 ? ":" + hostAuth.mPort : ""))
                .path("/Microsoft-Server-ActiveSync");
        if (command != null) {
            // The first part of the command is Cmd and each later part is a key=value pair:
            // "SendMail&SaveInSent=T" gives Cmd=SendMail and SaveInSent=T, and a part without "="
            // gets an empty value. A null command, as sent by checkSettings, adds no query
            // parameters.
            String[] parts = command.split("&");
            builder.appendQueryParameter("Cmd", parts[0])
                    .appendQueryParameter("User", hostAuth.mLogin)
                    .appendQueryParameter("DeviceId", Device.getDeviceId(mContext))
                    .appendQueryParameter("DeviceType", "Android");
            for (int i = 1; i < parts.length; i++) {
                String[] param = parts[i].split("=", 2);
                builder.appendQueryParameter(param[0], param.length > 1 ? param[1] : "");
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        connection.setRequestMethod(method);
        String credentials = hostAuth.mLogin + ":" + hostAuth.mPassword;
        // NO_WRAP keeps the Base64 text on one line, since a line break would split the header.
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        connection.setRequestProperty("MS-ASProtocolVersion", String.valueOf(mProtocolVersionDouble));
        // Only once provisioning has given the account a policy key is it sent.
        if (mAccount.mSecuritySyncKey != null) {
            connection.setRequestProperty("X-MS-PolicyKey", mAccount.mSecuritySyncKey);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Below 14.0, SendMail carries the MIME message itself as message/rfc822; every other
            // body is WBXML.
            boolean rawMessage = command != null && command.startsWith("SendMail") && mProtocolVersionDouble < 14.0;
            connection.setRequestProperty("Content-Type", rawMessage ? "message/rfc822" : "application/vnd.ms-sync.wbxml");
            // Writing the body sends the request; the connection stays open inside the returned
            // EasResponse until its owner closes it.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return new EasResponse(connection);
    }

    /**
     * Asks the server (OPTIONS) which protocol versions it speaks, logging in with the account's
     * settings; returns the newest one this app speaks too. A refused login is type 5.
     */
    public String checkSettings() throws MessagingException {
        try {
            EasResponse response = send("OPTIONS", null, null);
            try {
                int status = response.getStatus();
                // 401 and 403 become type 5 and any other non-200 status type 1; these are
                // MessagingExceptions, so the IOException catch below does not wrap them again.
                if (status == 401 || status == 403) {
                    throw new MessagingException(5, "Login refused, code " + status);
                } else if (status != 200) {
                    throw new MessagingException(1, "The server answered with code " + status);
                }
                String best = null;
                String versions = response.getHeader("MS-ASProtocolVersions");
                // A missing header gives no versions, so best stays null and the server is
                // refused; trim lets lists like "12.0, 14.0" match.
                for (String v : versions == null ? new String[0] : versions.split(",")) {
                    v = v.trim();
                    if (SUPPORTED_VERSIONS.contains(v) && (best == null || Double.parseDouble(v) > Double.parseDouble(best))) {
                        best = v;
                    }
                }
                if (best == null) {
                    throw new MessagingException(1, "No protocol version in common with the server: " + versions);
                }
                return best;
            } finally {
                response.close();
            }
        } catch (IOException e) {
            throw new MessagingException(1, e.toString(), e);
        }
    }

    /** Posts the command and reads its answer, which must come with HTTP status 200. */
    InputStream post(String command, Serializer s) throws IOException {
        // done finishes the serializer before its bytes are taken.
        s.done();
        EasResponse response = sendCommand(command, s.toByteArray());
        try {
            int status = response.getStatus();
            if (status != 200) {
                throw new IOException(command + " failed, code " + status);
            }
            // The whole answer is read into memory, so the connection can be closed here while the
            // caller still parses the returned stream.
            return new ByteArrayInputStream(response.getInputStream().readAllBytes());
        } finally {
            response.close();
        }
    }

    /**
     * Syncs the adapter's folder until the server has no more: each round sends a Sync with the
     * folder's key, its options and (past the first round) the local changes, and reads the answer.
     */
    public void sync(AbstractSyncAdapter adapter) throws IOException {
        boolean moreAvailable = true;
        // A stop is seen only between rounds; a round in flight runs to its end.
        while (moreAvailable && !isStopped()) {
            String syncKey = adapter.getSyncKey();
            // Key "0" marks the first sync of the folder, which sends neither GetChanges nor local
            // changes.
            boolean initialSync = syncKey.equals("0");
            Serializer s = new Serializer();
            s.start(5).start(28).start(15);                 // Sync, Collections, Collection
            if (mProtocolVersionDouble < 12.1) {
                s.text(16, adapter.getFolderName());        // Class
            }
            // mMailbox must be set before the loop, because its server id names the collection.
            s.text(11, syncKey).text(18, mMailbox.mServerId);
            if (!initialSync) {
                s.empty(19);                                // GetChanges
            }
            adapter.writeSyncOptions(mProtocolVersionDouble, s, initialSync);
            if (!initialSync) {
                adapter.sendLocalChanges(s);
            }
            // Closes the three elements opened for Sync, Collections and Collection.
            s.end().end().end();
            s.done();
            // sendCommand is used rather than post so that the parser reads the answer straight
            // from the connection instead of from a copy.
            EasResponse response = sendCommand("Sync", s.toByteArray());
            try {
                int status = response.getStatus();
                if (status != 200) {
                    throw new IOException("Sync of " + mMailbox.mDisplayName + " failed, code " + status);
                }
                InputStream in = response.getInputStream();
                try {
                    // The adapter's answer decides whether another round follows.
                    moreAvailable = adapter.parseResponse(in);
                } finally {
                    in.close();
                }
            } finally {
                response.close();
            }
        }
    }

    /**
     * Takes the policy the server asks for (Provision). A device that doesn't meet it holds the
     * account (SecurityPolicy) and tells the user (the security notification, which leads to
     * AccountSecurity); the policy is not acknowledged and false is returned. Otherwise the
     * acknowledged key is kept with the policy and used from then on.
     */
    boolean provision() throws IOException {
        Policy policy = new Policy();
        String[] key = new String[1];
        // Step 0 asks for the policy and gets a temporary key; step 1 sends that key back with
        // status "1" to acknowledge it and gets the final key.
        for (int step = 0; step < 2; step++) {
            Serializer s = new Serializer();
            s.start(901).start(902).start(903).text(904, "MS-EAS-Provisioning-WBXML");
            if (step == 1) {
                s.text(905, key[0]).text(907, "1");
            }
            s.end().end().end();
            // Cleared before each read, so an answer without a key is seen as null and
            // provisioning fails.
            key[0] = null;
            readPolicy(post("Provision", s), policy, key);
            if (key[0] == null) {
                return false;
            }
            // For a saved account (id above 0) whose policy is not yet in force, the policy is
            // stored without a key and the user notified, and the second step is never sent; an
            // account without an id skips this check.
            if (step == 0 && mAccount.mId > 0 && !SecurityPolicy.getInstance(mContext).isActive(policy)) {
                SecurityPolicy.getInstance(mContext).setAccountPolicy(mAccount.mId, policy, null);
                NotificationController.getInstance(mContext).notifySecuritySetup(mAccount.mId);
                return false;
            }
        }
        // The final key goes on the in-memory account first, so the retry in sendCommand already
        // sends it.
        mAccount.mSecuritySyncKey = key[0];
        if (mAccount.mId > 0) {
            SecurityPolicy.getInstance(mContext).setAccountPolicy(mAccount.mId, policy, key[0]);
        }
        return true;
    }

    /**
     * Fills the policy and the key from a Provision answer; the tags named in the last test are
     * walked into rather than skipped, so the elements inside them are reached, and every other
     * unknown tag is skipped with its contents. A password flag of 1 means a simple password; any
     * other value means none.
     */
    private static void readPolicy(InputStream in, final Policy policy, final String[] key) {
        new Parser(in) {
            public boolean parse() {
                while (nextTag(0) != END) {
                    if (tag == 905) {                       // PolicyKey
                        key[0] = getValue();
                    } else if (tag == 910) {                // DevicePasswordEnabled
                        policy.mPasswordMode = getValueInt() == 1 ? Policy.PASSWORD_MODE_SIMPLE : Policy.PASSWORD_MODE_NONE;
                    } else if (tag == 916) {                // MinDevicePasswordLength
                        policy.mPasswordMinLength = getValueInt();
                    } else if (tag != 901 && tag != 902 && tag != 903 && tag != 906 && tag != 909) {
                        skipTag();
                    }
                }
                return true;
            }
        }.parse();
    }

    /** Reads the server's folder list into the account's mailboxes (FolderSync). */
    public void folderSync() throws IOException {
        Serializer s = new Serializer();
        // With no folder sync key yet the account sends "0".
        s.start(470).text(466, mAccount.mSyncKey == null ? "0" : mAccount.mSyncKey).end();
        new FolderSyncParser(post("FolderSync", s), this).parse();
    }

    /**
     * Syncs a mail folder: messages moved here go to their new folders on the server first
     * (MoveItems), then the folder's Sync sends the read, flag and delete changes and brings in
     * the server's. The ids of new messages go into added.
     */
    public void syncMailbox(Mailbox mailbox, ArrayList<Long> added) throws IOException {
        // Moves go first, so messages already carry their new server ids when the folder's Sync
        // sends its changes.
        moveMessages();
        mMailbox = mailbox;
        EmailSyncAdapter adapter = new EmailSyncAdapter(this);
        sync(adapter);
        added.addAll(adapter.added);
    }

    /** Each local move of a message of the account becomes a MoveItems of the server. */
    void moveMessages() throws IOException {
        // The updated rows keep the values from before a local change; comparing them with the
        // current message shows where it was moved from and whether its read or favourite state
        // changed too.
        Cursor c = mContentResolver.query(EmailContent$Message.UPDATED_CONTENT_URI,
                new String[] { "_id", "syncServerId", "mailboxKey", "flagRead", "flagFavorite" }, "accountKey=?",
                new String[] { Long.toString(mAccount.mId) }, null);
        try {
            while (c.moveToNext()) {
                EmailContent$Message now = EmailContent$Message.restoreMessageWithId(mContext, c.getLong(0));
                Mailbox from = Mailbox.restoreMailboxWithId(mContext, c.getLong(2));
                Mailbox to = now == null ? null : Mailbox.restoreMailboxWithId(mContext, now.mMailboxKey);
                // Skipped: a message the server never gave an id, a folder that no longer exists
                // or has no server id, and a change that is not a move (same folder); those rows
                // stay for the folder's Sync.
                if (c.getString(1) == null || from == null || to == null || from.mId == to.mId
                        || from.mServerId == null || to.mServerId == null) {
                    continue;
                }
                Serializer s = new Serializer();
                s.start(325).start(326).text(327, c.getString(1)).text(328, from.mServerId)
                        .text(329, to.mServerId).end().end();
                final String[] newId = new String[1];
                new Parser(post("MoveItems", s)) {
                    public boolean parse() {
                        while (nextTag(0) != END) {
                            if (tag == 332) {               // DstMsgId
                                newId[0] = getValue();
                            } else if (tag != 325 && tag != 330) {  // MoveItems, Response
                                skipTag();
                            }
                        }
                        return true;
                    }
                }.parse();
                // With no new id in the answer, the row is kept and the move is tried again on the
                // next call.
                if (newId[0] == null) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("syncServerId", newId[0]);
                MessageSync.updateMessage(mContext, now.mId, cv, false);
                // The move is done; a read or flag change left goes with the new folder's sync
                mContentResolver.delete(ContentUris.withAppendedId(EmailContent$Message.UPDATED_CONTENT_URI, now.mId), null, null);
                // For example, a row kept with flagRead 0 for a message now read writes flagRead 1
                // again, with true as the last argument, so the change is there for the new
                // folder's sync.
                if (now.mFlagRead != (c.getInt(3) == 1) || now.mFlagFavorite != (c.getInt(4) == 1)) {
                    ContentValues state = new ContentValues();
                    state.put("flagRead", now.mFlagRead ? 1 : 0);
                    MessageSync.updateMessage(mContext, now.mId, state, true);
                }
            }
        } finally {
            c.close();
        }
    }

    /** Sends a message (SendMail); the server keeps a copy in its Sent Items. */
    public void sendMessage(byte[] mime) throws IOException {
        Serializer s = new Serializer();
        // From 14.0 the MIME text travels inside a WBXML SendMail, with the current time in millis
        // as its client id; its answer is read through post and closed unread.
        if (mProtocolVersionDouble >= 14.0) {
            s.start(1349).text(1361, Long.toString(System.currentTimeMillis())).empty(1352)
                    .text(1360, new String(mime, "UTF-8")).end();
            post("SendMail", s).close();
        } else {
            // Before 14.0 the raw MIME is posted and only the status is checked, since the answer
            // body is not needed.
            EasResponse response = sendCommand("SendMail&SaveInSent=T", mime);
            try {
                if (response.getStatus() != 200) {
                    throw new IOException("SendMail failed, code " + response.getStatus());
                }
            } finally {
                response.close();
            }
        }
    }

    /** Fetches the whole body of a message the sync brought in part. */
    public void fetchMessage(EmailContent$Message msg) throws IOException {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
        Serializer s = new Serializer();
        InputStream in;
        // 12.0 and above fetch one item with ItemOperations; older servers get a Sync of the
        // folder with its current key that asks for this one item.
        if (mProtocolVersionDouble >= 12.0) {
            s.start(1285).start(1286).text(1287, "Mailbox").text(18, mailbox.mServerId).text(13, msg.mServerId);
            s.start(1288).start(1093).text(1094, "2").end().end().end().end();
            in = post("ItemOperations", s);
        } else {
            s.start(5).start(28).start(15).text(16, "Email").text(11, mailbox.mSyncKey).text(18, mailbox.mServerId);
            s.start(22).start(10).text(13, msg.mServerId).end().end().end().end().end();
            in = post("Sync", s);
        }
        // The message is marked fully loaded only after the parser reports that it found the
        // message.
        if (!new MessageFetchParser(in, this, msg).parse()) {
            throw new IOException("The server did not give message " + msg.mServerId);
        }
        ContentValues cv = new ContentValues();
        cv.put("flagLoaded", EmailContent$Message.FLAG_LOADED_COMPLETE);
        MessageSync.updateMessage(mContext, msg.mId, cv, false);
    }

    /** Fetches an attachment's content (ItemOperations by its file reference) into the app's files. */
    public void loadAttachment(EmailContent$Attachment att) throws IOException {
        Serializer s = new Serializer();
        // The attachment's location is sent as the file reference that ItemOperations fetches.
        s.start(1285).start(1286).text(1287, "Mailbox").text(1105, att.mLocation).end().end();
        final byte[][] data = new byte[1][];
        new Parser(post("ItemOperations", s)) {
            public boolean parse() throws IOException {
                while (nextTag(0) != END) {
                    if (tag == 1293) {                              // Status
                        // Any status other than 1 stops the parse with an error, before any
                        // content is kept.
                        if (getValueInt() != 1) {
                            throw new IOException("The server has no attachment " + att.mLocation);
                        }
                    } else if (tag == 1292) {                       // Data
                        // The content arrives as Base64 text and is held in memory in full before
                        // being saved.
                        data[0] = android.util.Base64.decode(getValue(), android.util.Base64.DEFAULT);
                    } else if (tag != 1285 && tag != 1294 && tag != 1286 && tag != 1291) {
                        skipTag();
                    }
                }
                return true;
            }
        }.parse();
        if (data[0] == null) {
            throw new IOException("No content for attachment " + att.mLocation);
        }
        MessageSync.saveAttachmentContent(mContext, att, new ByteArrayInputStream(data[0]));
    }

    /** Reads the out of office settings into the account (Settings, Oof Get). */
    public boolean loadOofSettings() throws IOException {
        Serializer s = new Serializer();
        s.start(1157).start(1161).start(1159).text(1171, "TEXT").end().end().end();
        // The parser writes the settings it finds into the account; its result is returned as is.
        return new OOFSettingParser(post("Settings", s), this).parse();
    }

    /** Applies out of office settings (Settings, Oof Set): Enable 0 off, 2 between the times. */
    public boolean setOofSettings(Bundle settings) throws IOException {
        // A missing Enable reads as 0, so only the off state is sent; any other value also sends
        // the start and end times and one reply message, with an empty message and TEXT as
        // defaults.
        int state = settings.getInt("Enable");
        Serializer s = new Serializer();
        s.start(1157).start(1161).start(1160).text(1162, Integer.toString(state));
        if (state != 0) {
            s.text(1163, settings.getString("StartTime")).text(1164, settings.getString("EndTime"));
            s.start(1165).empty(1166).text(1169, "1").text(1170, settings.getString("ReplyMessage", ""))
                    .text(1171, settings.getString("BodyType", "TEXT")).end();
        }
        s.end().end().end();
        final int[] status = new int[1];
        new Parser(post("Settings", s)) {
            public boolean parse() {
                while (nextTag(0) != END) {
                    if (tag == 1158) {                      // Status
                        // The highest Status wins: answers with 1 and 2 give 2, so the call
                        // reports failure; with no Status at all 0 is kept, which is also a
                        // failure.
                        status[0] = Math.max(status[0], getValueInt());
                    } else if (tag != 1157 && tag != 1161) {
                        skipTag();
                    }
                }
                return true;
            }
        }.parse();
        return status[0] == 1;
    }

    /** Answers a meeting invitation (1 accept, 2 tentative, 3 decline, as MeetingResponse counts). */
    public boolean sendMeetingResponse(EmailContent$Message msg, int userResponse) throws IOException {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
        Serializer s = new Serializer();
        // The chosen response is sent as a number together with the invitation's folder and server
        // id.
        s.start(519).start(521).text(524, Integer.toString(userResponse)).text(518, mailbox.mServerId)
                .text(520, msg.mServerId).end().end();
        final int[] status = new int[1];
        new Parser(post("MeetingResponse", s)) {
            public boolean parse() {
                while (nextTag(0) != END) {
                    if (tag == 523) {                       // Status
                        // The last Status read is the one returned; only 1 counts as success.
                        status[0] = getValueInt();
                    } else if (tag != 519 && tag != 522) {  // MeetingResponse, Result
                        skipTag();
                    }
                }
                return true;
            }
        }.parse();
        return status[0] == 1;
    }
}
