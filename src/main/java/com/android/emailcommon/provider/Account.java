/*
 * Maps one row of the Account table to fields and back: restore reads a cursor laid out by
 * CONTENT_PROJECTION, toContentValues and save write it, and writeToParcel with the Parcel
 * constructor carries it in one fixed field order. The receive and send HostAuth and the Policy
 * live in other tables; getRecvAuth and getSendAuth load them on first use and cache them in
 * transient fields, and save inserts any unsaved ones together with a new account in one batch.
 * Several settings are bit fields inside mFlags, read and written through masks and shifts. Static
 * helpers find accounts by id, by default status or by message.
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A row of the Account table, with its receive and send HostAuth and its Policy (kept in their
 * own tables and loaded on demand).
 */
public final class Account extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "Account";

    /**
     * Base URI of account rows; restore and the Parcel constructor reset mBaseUri to it, and save
     * inserts new rows through mBaseUri.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");

    // The id that stands for all accounts together
    public static final long ACCOUNT_ID_COMBINED_VIEW = 0x1000000000000000L;
    public static final long NO_ACCOUNT = -1L;
    /**
     * getProtocolType returns the index in this list, so the order fixes the type codes: eas 0,
     * imap 1, pop3 2; reordering the list changes those codes.
     */
    public static final List<String> PROTOCOL_TYPES = Arrays.asList("eas", "imap", "pop3");
    /**
     * Negative, so it can never equal an index of PROTOCOL_TYPES.
     */
    public static final int PROTOCOL_TYPE_UNKNOWN = -3;

    // Bits of mFlags
    public static final int FLAGS_VIBRATE = 1 << 1;
    /**
     * Two-bit field at bits 2 and 3 (mask value 12), holding delete policies 0 to 3 through
     * setDeletePolicy and getDeletePolicy.
     */
    public static final int FLAGS_DELETE_POLICY_MASK = (1 << 2) | (1 << 3);
    public static final int FLAGS_DELETE_POLICY_SHIFT = 2;
    public static final int FLAGS_SECURITY_HOLD = 1 << 5;
    public static final int FLAGS_INCOMPLETE = 1 << 4;
    public static final int FLAGS_SUPPORTS_SEARCH = 1 << 11;
    public static final int FLAGS_OAUTH = 1 << 15;
    /**
     * Two-bit field at bits 16 and 17 written by setSyncMode; modes 0 to 3 fit.
     */
    public static final int FLAGS_SYNC_MODE_MASK = (1 << 16) | (1 << 17);
    public static final int FLAGS_SYNC_MODE_SHIFT = 16;

    // Values of syncInterval
    public static final int CHECK_INTERVAL_NEVER = -1;
    /**
     * Negative so that neither matches a positive interval; isPushAccount checks for
     * CHECK_INTERVAL_PUSH.
     */
    public static final int CHECK_INTERVAL_PUSH = -2;

    /**
     * Each index is the position of its column in CONTENT_PROJECTION, which restore reads by;
     * adding or moving a column means renumbering these and keeping the projection in the same
     * order.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
    public static final int CONTENT_EMAIL_ADDRESS_COLUMN = 2;
    public static final int CONTENT_SYNC_KEY_COLUMN = 3;
    public static final int CONTENT_SYNC_LOOKBACK_COLUMN = 4;
    public static final int CONTENT_SYNC_CALENDAR_LOOKBACK_COLUMN = 5;
    public static final int CONTENT_SYNC_INTERVAL_COLUMN = 6;
    public static final int CONTENT_HOST_AUTH_KEY_RECV_COLUMN = 7;
    public static final int CONTENT_HOST_AUTH_KEY_SEND_COLUMN = 8;
    public static final int CONTENT_FLAGS_COLUMN = 9;
    public static final int CONTENT_IS_DEFAULT_COLUMN = 10;
    public static final int CONTENT_COMPATIBILITY_UUID_COLUMN = 11;
    public static final int CONTENT_SENDER_NAME_COLUMN = 12;
    public static final int CONTENT_RINGTONE_URI_COLUMN = 13;
    public static final int CONTENT_PROTOCOL_VERSION_COLUMN = 14;
    public static final int CONTENT_NEW_MESSAGE_COUNT_COLUMN = 15;
    public static final int CONTENT_SECURITY_FLAGS_COLUMN = 16;
    public static final int CONTENT_SECURITY_SYNC_KEY_COLUMN = 17;
    public static final int CONTENT_SIGNATURE_COLUMN = 18;
    public static final int CONTENT_POLICY_KEY_COLUMN = 19;
    public static final int CONTENT_NOTIFIED_MESSAGE_ID_COLUMN = 20;
    public static final int CONTENT_NOTIFIED_MESSAGE_COUNT_COLUMN = 21;
    public static final int CONTENT_MAX_ATTACHMENT_SIZE_COLUMN = 22;
    public static final int CONTENT_OOF_ENABLED_COLUMN = 23;
    public static final int CONTENT_OOF_START_TIME_COLUMN = 24;
    public static final int CONTENT_OOF_END_TIME_COLUMN = 25;
    public static final int CONTENT_OOF_REPLY_MESSAGE_COLUMN = 26;
    public static final int CONTENT_OOF_BODY_TYPE_COLUMN = 27;
    public static final int CONTENT_OOF_REPLY_OUT_DOMAIN_MESSAGE_COLUMN = 28;
    public static final int CONTENT_OOF_REPLY_OUT_DOMAIN_BODY_TYPE_COLUMN = 29;
    public static final int CONTENT_OOF_REPLY_TO_ALL_OUT_DOMAIN_COLUMN = 30;
    public static final int CONTENT_TRUNCATION_SIZE_COLUMN = 31;
    public static final int CONTENT_TRUNCATION_SIZE_WIFI_COLUMN = 32;
    public static final int CONTENT_PEAK_SYNC_INTERVAL_COLUMN = 33;
    public static final int CONTENT_PEAK_DAYS_COLUMN = 34;
    public static final int CONTENT_PEAK_START_COLUMN = 35;
    public static final int CONTENT_PEAK_END_COLUMN = 36;
    public static final int CONTENT_AUTO_CC_BCC_COLUMN = 37;
    public static final int CONTENT_DOWNLOAD_NUMBER_COLUMN = 38;
    public static final int CONTENT_BACKUP_FREQ_COLUMN = 39;
    public static final int CONTENT_BACKUP_PEAK_FREQ_COLUMN = 40;
    /**
     * Lists 41 columns in the order of the CONTENT_*_COLUMN indexes 0 to 40, with the same names
     * toContentValues writes, apart from _id.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "displayName", "emailAddress", "syncKey", "syncLookback", "syncCalendarLookback",
        "syncInterval", "hostAuthKeyRecv", "hostAuthKeySend", "flags", "isDefault",
        "compatibilityUuid", "senderName", "ringtoneUri", "protocolVersion", "newMessageCount",
        "securityFlags", "securitySyncKey", "signature", "policyKey", "notifiedMessageId",
        "notifiedMessageCount", "maxAttachmentSize", "AEoofEnabled", "AEoofStartTime",
        "AEoofEndTime", "AEoofReplyMessage", "AEoofBodyType", "AEoofReplyOutDomainMessage",
        "AEoofReplyOutDomainBodyType", "AEoofReplyToAllOutDomain", "AEtruncationSize",
        "AEtruncationSizeWifi", "AEpeakTimeSyncInterval", "AEpeakTimeDays", "AEpeakTimeStartTime",
        "AEpeakTimeEndTime", "AEautoCcBccSender", "AEdownloadNumber", "AEbackupFreq",
        "AEbackupPeakTimeFreq"
    };

    public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;

    public String mDisplayName;
    public String mEmailAddress;
    public String mSyncKey;
    public int mSyncLookback;
    /**
     * These initial values hold only for accounts made with the no-argument constructor; restore
     * and the Parcel constructor overwrite every field that has one.
     */
    public int mSyncCalendarLookback = 4;
    public int mSyncInterval;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    /**
     * Holds the FLAGS_* bits plus the delete-policy and sync-mode fields; each setter clears only
     * its own mask before setting, so the other bits are kept.
     */
    public int mFlags;
    /**
     * Stored as 1 or 0 in the isDefault column; save of a new default account clears the column on
     * all other rows.
     */
    public boolean mIsDefault;
    public String mCompatibilityUuid;
    public String mSenderName;
    public String mRingtoneUri;
    public String mProtocolVersion;
    public int mNewMessageCount;
    public long mSecurityFlags;
    public String mSecuritySyncKey;
    public String mSignature;
    /**
     * Id of the Policy row; requiresManualSync treats 0 or less as no policy.
     */
    public long mPolicyKey;
    public long mNotifiedMessageId;
    public int mNotifiedMessageCount;
    public long mMaxAttachmentSize;
    public int mOofState;
    public String mOofStartTime;
    public String mOofEndTime;
    public String mOofReplyMessage;
    public String mOofBodyType;
    public String mOofReplyOutDomainMessage;
    public String mOofReplyOutDomainBodyType;
    public int mOofReplyToAllOutDomain;
    public int mTruncationSize = 2;
    public int mTruncationSizeWifi = 6;
    public int mPeakSyncInterval = -1;
    public int mPeakDays;
    public int mPeakStartMinute;
    public int mPeakEndMinute = 1439;
    public int mAutoCcBccSender;
    public int mDownloadNumber = 25;
    public int mOffPeakFrequency = 15;
    public int mPeakFrequency = 15;

    // Rows of other tables, loaded on demand and saved along with a new account
    public transient HostAuth mHostAuthRecv;
    /**
     * Though transient, these three are carried in the Parcel by writeToParcel after all the plain
     * fields.
     */
    public transient HostAuth mHostAuthSend;
    public transient Policy mPolicy;

    /**
     * A fresh account with no row: the random compatibility UUID gives it a stable id before it is
     * saved, and syncing starts at CHECK_INTERVAL_NEVER.
     */
    public Account() {
        mBaseUri = CONTENT_URI;
        mRingtoneUri = "content://settings/system/notification_sound";
        mSyncInterval = CHECK_INTERVAL_NEVER;
        mSyncLookback = -1;
        mFlags = 0;
        mCompatibilityUuid = UUID.randomUUID().toString();
    }

    public static Account restoreAccountWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, Account.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /** Re-reads this account's row. */
    public void refresh(Context context) {
        // Queries by getUri, so the account needs a row id; a null cursor means the provider could
        // not be reached and is reported as ProviderUnavailableException.
        Cursor c = context.getContentResolver().query(getUri(), CONTENT_PROJECTION, null, null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            // When the row is gone nothing is read and the fields keep their old values.
            if (c.moveToFirst()) {
                restore(c);
            }
        } finally {
            c.close();
        }
    }

    /** The default account's id, else the first account's, else -1. */
    public static long getDefaultAccountId(Context context) {
        // The first query looks only at rows with isDefault=1; the second, run only when none is
        // found, takes any account, and both give NO_ACCOUNT when nothing matches.
        long id = EmailContent.getFirstLong(context, CONTENT_URI, ID_PROJECTION, "isDefault=1",
                null, NO_ACCOUNT);
        if (id == NO_ACCOUNT) {
            id = EmailContent.getFirstLong(context, CONTENT_URI, ID_PROJECTION, null, null, NO_ACCOUNT);
        }
        return id;
    }

    /** The account that owns the message, or null. */
    public static Account getAccountForMessageId(Context context, long messageId) {
        // Reads the accountKey column of the message row; -1 means no such message, and then no
        // account query is made.
        long accountId = EmailContent.getFirstLong(context, EmailContent$Message.CONTENT_URI,
                new String[] {"accountKey"}, "_id=?", new String[] {Long.toString(messageId)}, -1);
        return accountId == -1 ? null : restoreAccountWithId(context, accountId);
    }

    /** The id of the account's inbox, or -1. */
    public static long getInboxMailboxId(Context context, long accountId) {
        return Mailbox.findMailboxOfType(context, accountId, Mailbox.TYPE_INBOX);
    }

    /** The receive protocol ("eas", "imap", "pop3") of the account, or null. */
    public static String getProtocol(Context context, long accountId) {
        // Loads the account row and then its receive HostAuth, so each call costs two reads.
        Account account = restoreAccountWithId(context, accountId);
        return account == null ? null : account.getProtocol(context);
    }

    public String getProtocol(Context context) {
        // getRecvAuth may load and cache the HostAuth; an account with no receive key gets a new
        // empty HostAuth, whose default mProtocol is returned.
        HostAuth hostAuth = getRecvAuth(context);
        return hostAuth == null ? null : hostAuth.mProtocol;
    }

    public boolean isEasAccount(Context context) {
        return "eas".equals(getProtocol(context));
    }

    public boolean isImapAccount(Context context) {
        return "imap".equals(getProtocol(context));
    }

    /**
     * The kind of the receive protocol read by getRecvAuth (or getProtocol, isImapAccount...):
     * its index in PROTOCOL_TYPES, or PROTOCOL_TYPE_UNKNOWN when the receive HostAuth is not read
     * yet or names another protocol.
     */
    public int getProtocolType() {
        // Reads only the cached mHostAuthRecv and never queries; example: mProtocol "imap" gives
        // index 1, while a name outside the list gives -1, which turns into PROTOCOL_TYPE_UNKNOWN.
        int type = mHostAuthRecv == null ? -1 : PROTOCOL_TYPES.indexOf(mHostAuthRecv.mProtocol);
        return type < 0 ? PROTOCOL_TYPE_UNKNOWN : type;
    }

    /** Only Exchange accounts can be pushed to. */
    public boolean supportsPush(Context context) {
        return isEasAccount(context);
    }

    public boolean isPushAccount(Context context) {
        // Push needs both an Exchange account and a sync interval of CHECK_INTERVAL_PUSH; an IMAP
        // account with that interval gives false.
        return supportsPush(context) && mSyncInterval == CHECK_INTERVAL_PUSH;
    }

    /** POP3 has no folders on the server, so its messages cannot be moved. */
    public boolean supportsMoveMessages(Context context) {
        String protocol = getProtocol(context);
        return "eas".equals(protocol) || "imap".equals(protocol);
    }

    /** True when the account has a way to send mail. */
    public boolean allowsCompose(Context context) {
        // A non-zero send key is enough without loading the HostAuth; otherwise the receive
        // protocol is read and only eas passes.
        return mHostAuthKeySend != 0 || "eas".equals(getProtocol(context));
    }

    /** An account that is not in the provider (such as one being set up). */
    public boolean isTemporary() {
        return mId == NOT_SAVED;
    }

    /** The stable id of the account, used to key its preferences. */
    public String getUuid() {
        return mCompatibilityUuid;
    }

    /** True while the account's row is still in the provider. */
    public boolean isValid(Context context) {
        // isSaved is checked first, so an unsaved account is reported invalid without a query; a
        // saved one also needs its row to be counted in the provider.
        return isSaved() && EmailContent.count(context, getUri()) > 0;
    }

    public boolean isEwsAccount(Context context) {
        return "ews".equals(getProtocol(context));
    }

    /** True when the account's policy asks for manual sync while roaming. */
    public static boolean requiresManualSync(Context context, long accountId) {
        Account account = restoreAccountWithId(context, accountId);
        // A missing account or a key of 0 or less means no requirement, and no policy query is
        // made.
        if (account == null || account.mPolicyKey <= 0) {
            return false;
        }
        Policy policy = Policy.restorePolicyWithId(context, account.mPolicyKey);
        // A policy key whose row is gone also gives false.
        return policy != null && policy.mRequireManualSyncWhenRoaming;
    }

    /** The receive HostAuth, read from the provider the first time. */
    public HostAuth getRecvAuth(Context context) {
        // Cached after the first load; if restoreHostAuthWithId gives null the field stays null
        // and the next call queries again.
        if (mHostAuthRecv == null) {
            if (mHostAuthKeyRecv != 0) {
                mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv);
            } else {
                // With no key a new unsaved HostAuth is cached, so setup code can fill it in and
                // save inserts it along with the account.
                mHostAuthRecv = new HostAuth();
            }
        }
        return mHostAuthRecv;
    }

    /** The send HostAuth, read from the provider the first time. */
    public HostAuth getSendAuth(Context context) {
        // Same caching as getRecvAuth; an account whose send key is 0 gets a new unsaved send
        // HostAuth here.
        if (mHostAuthSend == null) {
            if (mHostAuthKeySend != 0) {
                mHostAuthSend = HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend);
            } else {
                mHostAuthSend = new HostAuth();
            }
        }
        return mHostAuthSend;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String senderName) {
        mSenderName = senderName;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public void setDefaultAccount(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public int getSyncInterval() {
        return mSyncInterval;
    }

    public void setSyncInterval(int minutes) {
        mSyncInterval = minutes;
    }

    public int getSyncLookback() {
        return mSyncLookback;
    }

    public void setSyncLookback(int value) {
        mSyncLookback = value;
    }

    public int getCalendarSyncLookback() {
        return mSyncCalendarLookback;
    }

    public int getMobileTruncationSize() {
        return mTruncationSize;
    }

    public int getWifiTruncationSize() {
        return mTruncationSizeWifi;
    }

    /** What deleting a message does on the server (kept in mFlags). */
    public void setDeletePolicy(int newPolicy) {
        // Clearing the mask first removes the previous policy; the shifted value is masked again
        // so bits above the field cannot spill into other flags. Example: 2 gives 2 << 2 = 8,
        // inside mask 12; 5 gives 20 & 12 = 4, which reads back as 1.
        mFlags &= ~FLAGS_DELETE_POLICY_MASK;
        mFlags |= (newPolicy << FLAGS_DELETE_POLICY_SHIFT) & FLAGS_DELETE_POLICY_MASK;
    }

    public int getDeletePolicy() {
        // Example: mFlags 10 (binary 1010) masked with 12 gives 8, and 8 shifted right by 2 gives
        // policy 2.
        return (mFlags & FLAGS_DELETE_POLICY_MASK) >> FLAGS_DELETE_POLICY_SHIFT;
    }

    /** How the account syncs (kept in mFlags). */
    public void setSyncMode(int mode) {
        // Same pattern as setDeletePolicy at bits 16 and 17; mode 3 gives 3 << 16 = 196608,
        // filling both bits, and any higher bits of mode are dropped.
        mFlags &= ~FLAGS_SYNC_MODE_MASK;
        mFlags |= (mode << FLAGS_SYNC_MODE_SHIFT) & FLAGS_SYNC_MODE_MASK;
    }

    public void setOAuthEnabled(boolean enabled) {
        // Sets or clears only the FLAGS_OAUTH bit, leaving every other flag as it was.
        if (enabled) {
            mFlags |= FLAGS_OAUTH;
        } else {
            mFlags &= ~FLAGS_OAUTH;
        }
    }

    /** 1 copies the sender in Cc, 2 in Bcc, 0 neither. */
    public int getAutoCcBccOption() {
        return mAutoCcBccSender;
    }

    public int getOofState() {
        return mOofState;
    }

    public void setOofState(int state) {
        mOofState = state;
    }

    public String getOofStartTime() {
        return mOofStartTime;
    }

    public void setOofStartTime(String time) {
        mOofStartTime = time;
    }

    public String getOofEndTime() {
        return mOofEndTime;
    }

    public void setOofEndTime(String time) {
        mOofEndTime = time;
    }

    public String getOofReplyMessage() {
        return mOofReplyMessage;
    }

    public void setOofReplyMessage(String message) {
        mOofReplyMessage = message;
    }

    public String getOofBodyType() {
        return mOofBodyType;
    }

    public void setOofBodyType(String bodyType) {
        mOofBodyType = bodyType;
    }

    public int getPeakSyncInterval() {
        return mPeakSyncInterval;
    }

    public void setPeakSyncInterval(int minutes) {
        mPeakSyncInterval = minutes;
    }

    public int getPeakDays() {
        return mPeakDays;
    }

    public void setPeakDays(int days) {
        mPeakDays = days;
    }

    public int getPeakStartMinute() {
        return mPeakStartMinute;
    }

    public void setPeakStartMinute(int minute) {
        mPeakStartMinute = minute;
    }

    public int getPeakEndMinute() {
        return mPeakEndMinute;
    }

    public void setPeakEndMinute(int minute) {
        mPeakEndMinute = minute;
    }

    /** The name of the account's private directory for large message parts. */
    public String getDirName() {
        // Uses mId as is; example: id 7 gives account7, and an unsaved account gets the name built
        // from its unsaved id.
        return "account" + mId;
    }

    @Override
    public void restore(Cursor cursor) {
        // Sets mBaseUri so getUri and save use the account URI whatever the object held before;
        // each field is then read by its column index, so the cursor must follow
        // CONTENT_PROJECTION.
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mDisplayName = cursor.getString(CONTENT_DISPLAY_NAME_COLUMN);
        mEmailAddress = cursor.getString(CONTENT_EMAIL_ADDRESS_COLUMN);
        mSyncKey = cursor.getString(CONTENT_SYNC_KEY_COLUMN);
        mSyncLookback = cursor.getInt(CONTENT_SYNC_LOOKBACK_COLUMN);
        mSyncCalendarLookback = cursor.getInt(CONTENT_SYNC_CALENDAR_LOOKBACK_COLUMN);
        mSyncInterval = cursor.getInt(CONTENT_SYNC_INTERVAL_COLUMN);
        mHostAuthKeyRecv = cursor.getLong(CONTENT_HOST_AUTH_KEY_RECV_COLUMN);
        mHostAuthKeySend = cursor.getLong(CONTENT_HOST_AUTH_KEY_SEND_COLUMN);
        mFlags = cursor.getInt(CONTENT_FLAGS_COLUMN);
        // Any value other than 1 reads as false.
        mIsDefault = cursor.getInt(CONTENT_IS_DEFAULT_COLUMN) == 1;
        mCompatibilityUuid = cursor.getString(CONTENT_COMPATIBILITY_UUID_COLUMN);
        mSenderName = cursor.getString(CONTENT_SENDER_NAME_COLUMN);
        mRingtoneUri = cursor.getString(CONTENT_RINGTONE_URI_COLUMN);
        mProtocolVersion = cursor.getString(CONTENT_PROTOCOL_VERSION_COLUMN);
        mNewMessageCount = cursor.getInt(CONTENT_NEW_MESSAGE_COUNT_COLUMN);
        mSecurityFlags = cursor.getLong(CONTENT_SECURITY_FLAGS_COLUMN);
        mSecuritySyncKey = cursor.getString(CONTENT_SECURITY_SYNC_KEY_COLUMN);
        mSignature = cursor.getString(CONTENT_SIGNATURE_COLUMN);
        mPolicyKey = cursor.getLong(CONTENT_POLICY_KEY_COLUMN);
        mNotifiedMessageId = cursor.getLong(CONTENT_NOTIFIED_MESSAGE_ID_COLUMN);
        mNotifiedMessageCount = cursor.getInt(CONTENT_NOTIFIED_MESSAGE_COUNT_COLUMN);
        mMaxAttachmentSize = cursor.getLong(CONTENT_MAX_ATTACHMENT_SIZE_COLUMN);
        mOofState = cursor.getInt(CONTENT_OOF_ENABLED_COLUMN);
        mOofStartTime = cursor.getString(CONTENT_OOF_START_TIME_COLUMN);
        mOofEndTime = cursor.getString(CONTENT_OOF_END_TIME_COLUMN);
        mOofReplyMessage = cursor.getString(CONTENT_OOF_REPLY_MESSAGE_COLUMN);
        mOofBodyType = cursor.getString(CONTENT_OOF_BODY_TYPE_COLUMN);
        mOofReplyOutDomainMessage = cursor.getString(CONTENT_OOF_REPLY_OUT_DOMAIN_MESSAGE_COLUMN);
        mOofReplyOutDomainBodyType = cursor.getString(CONTENT_OOF_REPLY_OUT_DOMAIN_BODY_TYPE_COLUMN);
        mOofReplyToAllOutDomain = cursor.getInt(CONTENT_OOF_REPLY_TO_ALL_OUT_DOMAIN_COLUMN);
        mTruncationSize = cursor.getInt(CONTENT_TRUNCATION_SIZE_COLUMN);
        mTruncationSizeWifi = cursor.getInt(CONTENT_TRUNCATION_SIZE_WIFI_COLUMN);
        mPeakSyncInterval = cursor.getInt(CONTENT_PEAK_SYNC_INTERVAL_COLUMN);
        mPeakDays = cursor.getInt(CONTENT_PEAK_DAYS_COLUMN);
        mPeakStartMinute = cursor.getInt(CONTENT_PEAK_START_COLUMN);
        mPeakEndMinute = cursor.getInt(CONTENT_PEAK_END_COLUMN);
        mAutoCcBccSender = cursor.getInt(CONTENT_AUTO_CC_BCC_COLUMN);
        mDownloadNumber = cursor.getInt(CONTENT_DOWNLOAD_NUMBER_COLUMN);
        mOffPeakFrequency = cursor.getInt(CONTENT_BACKUP_FREQ_COLUMN);
        mPeakFrequency = cursor.getInt(CONTENT_BACKUP_PEAK_FREQ_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out, so the same values serve for an insert, whose new id save parses from
        // the result URI, and for an update; the keys must match CONTENT_PROJECTION names for
        // restore to read back what is written.
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("emailAddress", mEmailAddress);
        values.put("syncKey", mSyncKey);
        values.put("syncLookback", mSyncLookback);
        values.put("syncCalendarLookback", mSyncCalendarLookback);
        values.put("syncInterval", mSyncInterval);
        values.put("hostAuthKeyRecv", mHostAuthKeyRecv);
        values.put("hostAuthKeySend", mHostAuthKeySend);
        values.put("flags", mFlags);
        values.put("isDefault", mIsDefault ? 1 : 0);
        values.put("compatibilityUuid", mCompatibilityUuid);
        values.put("senderName", mSenderName);
        values.put("ringtoneUri", mRingtoneUri);
        values.put("protocolVersion", mProtocolVersion);
        values.put("newMessageCount", mNewMessageCount);
        values.put("securityFlags", mSecurityFlags);
        values.put("securitySyncKey", mSecuritySyncKey);
        values.put("signature", mSignature);
        values.put("policyKey", mPolicyKey);
        values.put("notifiedMessageId", mNotifiedMessageId);
        values.put("notifiedMessageCount", mNotifiedMessageCount);
        values.put("maxAttachmentSize", mMaxAttachmentSize);
        values.put("AEoofEnabled", mOofState);
        values.put("AEoofStartTime", mOofStartTime);
        values.put("AEoofEndTime", mOofEndTime);
        values.put("AEoofReplyMessage", mOofReplyMessage);
        values.put("AEoofBodyType", mOofBodyType);
        values.put("AEoofReplyOutDomainMessage", mOofReplyOutDomainMessage);
        values.put("AEoofReplyOutDomainBodyType", mOofReplyOutDomainBodyType);
        values.put("AEoofReplyToAllOutDomain", mOofReplyToAllOutDomain);
        values.put("AEtruncationSize", mTruncationSize);
        values.put("AEtruncationSizeWifi", mTruncationSizeWifi);
        values.put("AEpeakTimeSyncInterval", mPeakSyncInterval);
        values.put("AEpeakTimeDays", mPeakDays);
        values.put("AEpeakTimeStartTime", mPeakStartMinute);
        values.put("AEpeakTimeEndTime", mPeakEndMinute);
        values.put("AEautoCcBccSender", mAutoCcBccSender);
        values.put("AEdownloadNumber", mDownloadNumber);
        values.put("AEbackupFreq", mOffPeakFrequency);
        values.put("AEbackupPeakTimeFreq", mPeakFrequency);
        return values;
    }

    /**
     * Saves a new account together with its HostAuths and Policy in one batch: those rows are
     * inserted first and the account row takes their ids. An account already saved is updated.
     */
    @Override
    public Uri save(Context context) {
        // A saved account updates only its own row; changes made to its HostAuth or Policy objects
        // are not written here.
        if (isSaved()) {
            update(context, toContentValues());
            return getUri();
        }
        // The OAuth2 sign-in's credential is saved first, one row that both HostAuths name
        OAuth2Credential credential = null;
        // When both HostAuths hold unsaved credentials, only the first is saved and both point to
        // it; this save runs before and outside the batch, so its row remains even when the batch
        // fails.
        for (HostAuth hostAuth : new HostAuth[] {mHostAuthRecv, mHostAuthSend}) {
            if (hostAuth != null && hostAuth.mCredential != null && !hostAuth.mCredential.isSaved()) {
                if (credential == null) {
                    credential = hostAuth.mCredential;
                    credential.save(context);
                }
                hostAuth.mCredential = credential;
                hostAuth.mCredentialKey = credential.mId;
            }
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // -1 marks a row not inserted in this batch; otherwise the value is the row's position in
        // ops, which back references and the results array both use.
        int recvIndex = -1;
        int sendIndex = -1;
        int policyIndex = -1;
        // An already saved HostAuth keeps the key held in the account fields and gets no insert.
        if (mHostAuthRecv != null && !mHostAuthRecv.isSaved()) {
            recvIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(HostAuth.CONTENT_URI)
                    .withValues(mHostAuthRecv.toContentValues()).build());
        }
        if (mHostAuthSend != null && !mHostAuthSend.isSaved()) {
            sendIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(HostAuth.CONTENT_URI)
                    .withValues(mHostAuthSend.toContentValues()).build());
        }
        if (mPolicy != null && !mPolicy.isSaved()) {
            policyIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(Policy.CONTENT_URI)
                    .withValues(mPolicy.toContentValues()).build());
        }
        // The update has no selection, so it clears isDefault on every account row before the new
        // row is inserted with isDefault 1, leaving that row the only default.
        if (mIsDefault) {
            ContentValues cv = new ContentValues();
            cv.put("isDefault", 0);
            ops.add(ContentProviderOperation.newUpdate(CONTENT_URI).withValues(cv).build());
        }
        // Example with all three related rows new and the account default: recv 0, send 1, policy
        // 2, clearing update 3, account 4, then the HostAuth updates at 5 and 6.
        int accountIndex = ops.size();
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(mBaseUri)
                .withValues(toContentValues());
        if (recvIndex >= 0) {
            // The back reference replaces the value from toContentValues with the id of the row
            // inserted at that position, which is only known while the batch runs.
            b.withValueBackReference("hostAuthKeyRecv", recvIndex);
        }
        if (sendIndex >= 0) {
            b.withValueBackReference("hostAuthKeySend", sendIndex);
        }
        if (policyIndex >= 0) {
            b.withValueBackReference("policyKey", policyIndex);
        }
        ops.add(b.build());
        // The HostAuths learn their account's id
        for (int index : new int[] {recvIndex, sendIndex}) {
            if (index >= 0) {
                // Selection argument 0 is replaced by the id of the HostAuth inserted at index,
                // and accountKey by the new account's id, so once the batch ends the keys point
                // both ways.
                ops.add(ContentProviderOperation.newUpdate(HostAuth.CONTENT_URI)
                        .withSelection("_id=?", new String[] {""})
                        .withSelectionBackReference(0, index)
                        .withValueBackReference("accountKey", accountIndex).build());
            }
        }
        try {
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
            if (recvIndex >= 0) {
                // Ids are parsed from the insert results' URIs and copied into both the account's
                // key fields and the loaded objects, so a later save of those objects updates
                // rather than inserts them.
                mHostAuthKeyRecv = mHostAuthRecv.mId = ContentUris.parseId(results[recvIndex].uri);
            }
            if (sendIndex >= 0) {
                mHostAuthKeySend = mHostAuthSend.mId = ContentUris.parseId(results[sendIndex].uri);
            }
            if (policyIndex >= 0) {
                mPolicyKey = mPolicy.mId = ContentUris.parseId(results[policyIndex].uri);
            }
            Uri u = results[accountIndex].uri;
            mId = ContentUris.parseId(u);
            // Also runs for HostAuths that were saved before, but for them only the in-memory
            // field changes; the batch wrote accountKey only for the inserted ones.
            if (mHostAuthRecv != null) {
                mHostAuthRecv.mAccountKey = mId;
            }
            if (mHostAuthSend != null) {
                mHostAuthSend.mAccountKey = mId;
            }
            return u;
        } catch (RemoteException e) {
            return null;
        } catch (OperationApplicationException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field; a new field goes at
        // the same place in both.
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mEmailAddress);
        dest.writeString(mSyncKey);
        dest.writeInt(mSyncLookback);
        dest.writeInt(mSyncCalendarLookback);
        dest.writeInt(mSyncInterval);
        dest.writeLong(mHostAuthKeyRecv);
        dest.writeLong(mHostAuthKeySend);
        dest.writeInt(mFlags);
        // Written as a byte and read back with a test for 1.
        dest.writeByte(mIsDefault ? (byte) 1 : (byte) 0);
        dest.writeString(mCompatibilityUuid);
        dest.writeString(mSenderName);
        dest.writeString(mRingtoneUri);
        dest.writeString(mProtocolVersion);
        dest.writeInt(mNewMessageCount);
        dest.writeLong(mSecurityFlags);
        dest.writeString(mSecuritySyncKey);
        dest.writeString(mSignature);
        dest.writeLong(mPolicyKey);
        dest.writeLong(mNotifiedMessageId);
        dest.writeInt(mNotifiedMessageCount);
        dest.writeLong(mMaxAttachmentSize);
        dest.writeInt(mOofState);
        dest.writeString(mOofStartTime);
        dest.writeString(mOofEndTime);
        dest.writeString(mOofReplyMessage);
        dest.writeString(mOofBodyType);
        dest.writeString(mOofReplyOutDomainMessage);
        dest.writeString(mOofReplyOutDomainBodyType);
        dest.writeInt(mOofReplyToAllOutDomain);
        dest.writeInt(mTruncationSize);
        dest.writeInt(mTruncationSizeWifi);
        dest.writeInt(mPeakSyncInterval);
        dest.writeInt(mPeakDays);
        dest.writeInt(mPeakStartMinute);
        dest.writeInt(mPeakEndMinute);
        dest.writeInt(mAutoCcBccSender);
        dest.writeInt(mDownloadNumber);
        dest.writeInt(mOffPeakFrequency);
        dest.writeInt(mPeakFrequency);
        // The related objects travel too, so an account sent before it is saved keeps its unsaved
        // HostAuths and Policy; each may be null.
        dest.writeParcelable(mHostAuthRecv, flags);
        dest.writeParcelable(mHostAuthSend, flags);
        dest.writeParcelable(mPolicy, flags);
    }

    public Account(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mDisplayName = in.readString();
        mEmailAddress = in.readString();
        mSyncKey = in.readString();
        mSyncLookback = in.readInt();
        mSyncCalendarLookback = in.readInt();
        mSyncInterval = in.readInt();
        mHostAuthKeyRecv = in.readLong();
        mHostAuthKeySend = in.readLong();
        mFlags = in.readInt();
        mIsDefault = in.readByte() == 1;
        mCompatibilityUuid = in.readString();
        mSenderName = in.readString();
        mRingtoneUri = in.readString();
        mProtocolVersion = in.readString();
        mNewMessageCount = in.readInt();
        mSecurityFlags = in.readLong();
        mSecuritySyncKey = in.readString();
        mSignature = in.readString();
        mPolicyKey = in.readLong();
        mNotifiedMessageId = in.readLong();
        mNotifiedMessageCount = in.readInt();
        mMaxAttachmentSize = in.readLong();
        mOofState = in.readInt();
        mOofStartTime = in.readString();
        mOofEndTime = in.readString();
        mOofReplyMessage = in.readString();
        mOofBodyType = in.readString();
        mOofReplyOutDomainMessage = in.readString();
        mOofReplyOutDomainBodyType = in.readString();
        mOofReplyToAllOutDomain = in.readInt();
        mTruncationSize = in.readInt();
        mTruncationSizeWifi = in.readInt();
        mPeakSyncInterval = in.readInt();
        mPeakDays = in.readInt();
        mPeakStartMinute = in.readInt();
        mPeakEndMinute = in.readInt();
        mAutoCcBccSender = in.readInt();
        mDownloadNumber = in.readInt();
        mOffPeakFrequency = in.readInt();
        mPeakFrequency = in.readInt();
        // The class loader of Account is passed so readParcelable can find the HostAuth and Policy
        // classes.
        ClassLoader loader = getClass().getClassLoader();
        mHostAuthRecv = in.readParcelable(loader);
        mHostAuthSend = in.readParcelable(loader);
        mPolicy = in.readParcelable(loader);
    }

    /**
     * Builds accounts through the Parcel constructor, reading fields in the order writeToParcel
     * wrote them.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
