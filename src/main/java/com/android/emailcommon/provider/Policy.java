/*
 * Maps one security policy between three forms: a Policy table row read from a Cursor,
 * ContentValues written back to the provider, and a Parcel sent across processes. restore and the
 * Parcel constructor fill the same public fields. Both recompute maxSyncInterval from the roaming
 * flag, because neither the table nor the Parcel holds it. toContentValues and writeToParcel walk
 * the fields in the order their readers expect, so a field added to one path must be added to its
 * partner at the same place. The plain constructor leaves every field zero, false or null, except
 * the two truncation sizes, which start at -1.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the Policy table: the security rules an Exchange server sets for an account.
 * Truncation sizes of -1 mean no limit.
 */
public final class Policy extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "Policy";

    /**
     * Built by appending to the shared EmailContent base URI; every constructor and restore store
     * it in mBaseUri.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policy");

    // Values of passwordMode
    public static final int PASSWORD_MODE_NONE = 0;
    public static final int PASSWORD_MODE_SIMPLE = 1;
    public static final int PASSWORD_MODE_STRONG = 2;

    /**
     * Each index is the position of its column name in CONTENT_PROJECTION, so reordering either
     * list without the other makes restore read the wrong columns.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_PASSWORD_MODE_COLUMN = 1;
    public static final int CONTENT_PASSWORD_MIN_LENGTH_COLUMN = 2;
    public static final int CONTENT_PASSWORD_EXPIRATION_DAYS_COLUMN = 3;
    public static final int CONTENT_PASSWORD_HISTORY_COLUMN = 4;
    public static final int CONTENT_PASSWORD_COMPLEX_CHARS_COLUMN = 5;
    public static final int CONTENT_PASSWORD_MAX_FAILS_COLUMN = 6;
    public static final int CONTENT_MAX_SCREEN_LOCK_TIME_COLUMN = 7;
    public static final int CONTENT_REQUIRE_REMOTE_WIPE_COLUMN = 8;
    public static final int CONTENT_REQUIRE_ENCRYPTION_COLUMN = 9;
    public static final int CONTENT_REQUIRE_ENCRYPTION_EXTERNAL_COLUMN = 10;
    public static final int CONTENT_REQUIRE_MANUAL_SYNC_ROAMING_COLUMN = 11;
    public static final int CONTENT_DONT_ALLOW_CAMERA_COLUMN = 12;
    public static final int CONTENT_DONT_ALLOW_ATTACHMENTS_COLUMN = 13;
    public static final int CONTENT_DONT_ALLOW_HTML_COLUMN = 14;
    public static final int CONTENT_MAX_ATTACHMENT_SIZE_COLUMN = 15;
    public static final int CONTENT_MAX_TEXT_TRUNCATION_SIZE_COLUMN = 16;
    public static final int CONTENT_MAX_HTML_TRUNCATION_SIZE_COLUMN = 17;
    public static final int CONTENT_MAX_EMAIL_LOOKBACK_COLUMN = 18;
    public static final int CONTENT_MAX_CALENDAR_LOOKBACK_COLUMN = 19;
    public static final int CONTENT_PASSWORD_RECOVERY_ENABLED_COLUMN = 20;
    public static final int CONTENT_PROTOCOL_POLICIES_ENFORCED_COLUMN = 21;
    public static final int CONTENT_PROTOCOL_POLICIES_UNSUPPORTED_COLUMN = 22;
    public static final int CONTENT_PASSWORD_ALPHA_NUMERIC_REQUIRED_COLUMN = 23;
    /**
     * Exactly 24 names, matching indices 0 to 23 above; the index constants must follow this
     * list's order.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "passwordMode", "passwordMinLength", "passwordExpirationDays", "passwordHistory",
        "passwordComplexChars", "passwordMaxFails", "maxScreenLockTime", "requireRemoteWipe",
        "requireEncryption", "requireEncryptionExternal", "requireManualSyncRoaming",
        "dontAllowCamera", "dontAllowAttachments", "dontAllowHtml", "maxAttachmentSize",
        "maxTextTruncationSize", "maxHTMLTruncationSize", "maxEmailLookback", "maxCalendarLookback",
        "passwordRecoveryEnabled", "protocolPoliciesEnforced", "protocolPoliciesUnsupported",
        "passwordAlphaNumericRequired"
    };

    public int mPasswordMode;
    public int mPasswordMinLength;
    public int mPasswordExpirationDays;
    public int mPasswordHistory;
    public int mPasswordComplexChars;
    public int mPasswordMaxFails;
    public int mMaxScreenLockTime;
    public boolean mRequireRemoteWipe;
    public boolean mRequireEncryption;
    public boolean mRequireEncryptionExternal;
    public boolean mRequireManualSyncWhenRoaming;
    // Derived, not stored: the index of the last EAS sync interval (Push, Never, then every 5, 15,
    // 30, 60 minutes) a mailbox may take, 0 for no limit. Manual sync when roaming leaves Push
    // (which the device drops while roaming) and Never.
    public int maxSyncInterval;
    public boolean mDontAllowCamera;
    public boolean mDontAllowAttachments;
    public boolean mDontAllowHtml;
    public int mMaxAttachmentSize;
    /**
     * Field initializers give -1 (no limit) to objects made with the plain constructor, while
     * every other number starts at 0.
     */
    public int mMaxTextTruncationSize = -1;
    public int mMaxHtmlTruncationSize = -1;
    public int mMaxEmailLookback;
    public int mMaxCalendarLookback;
    public boolean mPasswordRecoveryEnabled;
    public String mProtocolPoliciesEnforced;
    public String mProtocolPoliciesUnsupported;
    public boolean mPasswordAlphaNumericRequired;

    /**
     * Only the base URI is set; mId and the policy fields keep their Java defaults until restore
     * or the caller fills them.
     */
    public Policy() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Loads the row with the given id through EmailContent's generic loader, which uses this
     * projection and then calls restore on the new object.
     */
    public static Policy restorePolicyWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, Policy.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    @Override
    public void restore(Cursor cursor) {
        // Reset here so an object restored from a cursor has the Policy URI even if it was built
        // some other way.
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mPasswordMode = cursor.getInt(CONTENT_PASSWORD_MODE_COLUMN);
        mPasswordMinLength = cursor.getInt(CONTENT_PASSWORD_MIN_LENGTH_COLUMN);
        mPasswordExpirationDays = cursor.getInt(CONTENT_PASSWORD_EXPIRATION_DAYS_COLUMN);
        mPasswordHistory = cursor.getInt(CONTENT_PASSWORD_HISTORY_COLUMN);
        mPasswordComplexChars = cursor.getInt(CONTENT_PASSWORD_COMPLEX_CHARS_COLUMN);
        mPasswordMaxFails = cursor.getInt(CONTENT_PASSWORD_MAX_FAILS_COLUMN);
        mMaxScreenLockTime = cursor.getInt(CONTENT_MAX_SCREEN_LOCK_TIME_COLUMN);
        // Booleans are stored as integers; only exactly 1 reads as true, so a stored 2 or -1 gives
        // false.
        mRequireRemoteWipe = cursor.getInt(CONTENT_REQUIRE_REMOTE_WIPE_COLUMN) == 1;
        mRequireEncryption = cursor.getInt(CONTENT_REQUIRE_ENCRYPTION_COLUMN) == 1;
        mRequireEncryptionExternal = cursor.getInt(CONTENT_REQUIRE_ENCRYPTION_EXTERNAL_COLUMN) == 1;
        mRequireManualSyncWhenRoaming = cursor.getInt(CONTENT_REQUIRE_MANUAL_SYNC_ROAMING_COLUMN) == 1;
        // With manual sync when roaming, 1 leaves Push and Never as allowed intervals; otherwise 0
        // means no limit.
        maxSyncInterval = mRequireManualSyncWhenRoaming ? 1 : 0;
        mDontAllowCamera = cursor.getInt(CONTENT_DONT_ALLOW_CAMERA_COLUMN) == 1;
        mDontAllowAttachments = cursor.getInt(CONTENT_DONT_ALLOW_ATTACHMENTS_COLUMN) == 1;
        mDontAllowHtml = cursor.getInt(CONTENT_DONT_ALLOW_HTML_COLUMN) == 1;
        mMaxAttachmentSize = cursor.getInt(CONTENT_MAX_ATTACHMENT_SIZE_COLUMN);
        // Read straight from the row, so a stored -1 keeps its no-limit meaning.
        mMaxTextTruncationSize = cursor.getInt(CONTENT_MAX_TEXT_TRUNCATION_SIZE_COLUMN);
        mMaxHtmlTruncationSize = cursor.getInt(CONTENT_MAX_HTML_TRUNCATION_SIZE_COLUMN);
        mMaxEmailLookback = cursor.getInt(CONTENT_MAX_EMAIL_LOOKBACK_COLUMN);
        mMaxCalendarLookback = cursor.getInt(CONTENT_MAX_CALENDAR_LOOKBACK_COLUMN);
        mPasswordRecoveryEnabled = cursor.getInt(CONTENT_PASSWORD_RECOVERY_ENABLED_COLUMN) == 1;
        // getString returns null for a NULL column, so these two fields may be null after restore.
        mProtocolPoliciesEnforced = cursor.getString(CONTENT_PROTOCOL_POLICIES_ENFORCED_COLUMN);
        mProtocolPoliciesUnsupported = cursor.getString(CONTENT_PROTOCOL_POLICIES_UNSUPPORTED_COLUMN);
        mPasswordAlphaNumericRequired = cursor.getInt(CONTENT_PASSWORD_ALPHA_NUMERIC_REQUIRED_COLUMN) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        // _id is not put, so these values carry only the policy fields; maxSyncInterval is also
        // left out because it is derived.
        ContentValues values = new ContentValues();
        values.put("passwordMode", mPasswordMode);
        values.put("passwordMinLength", mPasswordMinLength);
        values.put("passwordExpirationDays", mPasswordExpirationDays);
        values.put("passwordHistory", mPasswordHistory);
        values.put("passwordComplexChars", mPasswordComplexChars);
        values.put("passwordMaxFails", mPasswordMaxFails);
        values.put("maxScreenLockTime", mMaxScreenLockTime);
        // Each boolean is written as 1 or 0, the form restore tests with == 1.
        values.put("requireRemoteWipe", mRequireRemoteWipe ? 1 : 0);
        values.put("requireEncryption", mRequireEncryption ? 1 : 0);
        values.put("requireEncryptionExternal", mRequireEncryptionExternal ? 1 : 0);
        values.put("requireManualSyncRoaming", mRequireManualSyncWhenRoaming ? 1 : 0);
        values.put("dontAllowCamera", mDontAllowCamera ? 1 : 0);
        values.put("dontAllowAttachments", mDontAllowAttachments ? 1 : 0);
        values.put("dontAllowHtml", mDontAllowHtml ? 1 : 0);
        values.put("maxAttachmentSize", mMaxAttachmentSize);
        values.put("maxTextTruncationSize", mMaxTextTruncationSize);
        values.put("maxHTMLTruncationSize", mMaxHtmlTruncationSize);
        values.put("maxEmailLookback", mMaxEmailLookback);
        values.put("maxCalendarLookback", mMaxCalendarLookback);
        values.put("passwordRecoveryEnabled", mPasswordRecoveryEnabled ? 1 : 0);
        values.put("protocolPoliciesEnforced", mProtocolPoliciesEnforced);
        values.put("protocolPoliciesUnsupported", mProtocolPoliciesUnsupported);
        values.put("passwordAlphaNumericRequired", mPasswordAlphaNumericRequired ? 1 : 0);
        return values;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    /**
     * Writes mId and then the fields in exactly the order the Parcel constructor reads them; a
     * mismatch silently shifts every later value. maxSyncInterval is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(mPasswordMode);
        dest.writeInt(mPasswordMinLength);
        dest.writeInt(mPasswordExpirationDays);
        dest.writeInt(mPasswordHistory);
        dest.writeInt(mPasswordComplexChars);
        dest.writeInt(mPasswordMaxFails);
        dest.writeInt(mMaxScreenLockTime);
        dest.writeInt(mRequireRemoteWipe ? 1 : 0);
        dest.writeInt(mRequireEncryption ? 1 : 0);
        dest.writeInt(mRequireEncryptionExternal ? 1 : 0);
        dest.writeInt(mRequireManualSyncWhenRoaming ? 1 : 0);
        dest.writeInt(mDontAllowCamera ? 1 : 0);
        dest.writeInt(mDontAllowAttachments ? 1 : 0);
        dest.writeInt(mDontAllowHtml ? 1 : 0);
        dest.writeInt(mMaxAttachmentSize);
        dest.writeInt(mMaxTextTruncationSize);
        dest.writeInt(mMaxHtmlTruncationSize);
        dest.writeInt(mMaxEmailLookback);
        dest.writeInt(mMaxCalendarLookback);
        dest.writeInt(mPasswordRecoveryEnabled ? 1 : 0);
        // writeString accepts null, and the matching readString gives null back.
        dest.writeString(mProtocolPoliciesEnforced);
        dest.writeString(mProtocolPoliciesUnsupported);
        dest.writeInt(mPasswordAlphaNumericRequired ? 1 : 0);
    }

    /**
     * Reads what writeToParcel wrote, in the same order, starting with the row id.
     */
    public Policy(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mPasswordMode = in.readInt();
        mPasswordMinLength = in.readInt();
        mPasswordExpirationDays = in.readInt();
        mPasswordHistory = in.readInt();
        mPasswordComplexChars = in.readInt();
        mPasswordMaxFails = in.readInt();
        mMaxScreenLockTime = in.readInt();
        mRequireRemoteWipe = in.readInt() == 1;
        mRequireEncryption = in.readInt() == 1;
        mRequireEncryptionExternal = in.readInt() == 1;
        mRequireManualSyncWhenRoaming = in.readInt() == 1;
        // Derived as in restore, right after the roaming flag it depends on is known.
        maxSyncInterval = mRequireManualSyncWhenRoaming ? 1 : 0;
        mDontAllowCamera = in.readInt() == 1;
        mDontAllowAttachments = in.readInt() == 1;
        mDontAllowHtml = in.readInt() == 1;
        mMaxAttachmentSize = in.readInt();
        mMaxTextTruncationSize = in.readInt();
        mMaxHtmlTruncationSize = in.readInt();
        mMaxEmailLookback = in.readInt();
        mMaxCalendarLookback = in.readInt();
        mPasswordRecoveryEnabled = in.readInt() == 1;
        mProtocolPoliciesEnforced = in.readString();
        mProtocolPoliciesUnsupported = in.readString();
        mPasswordAlphaNumericRequired = in.readInt() == 1;
    }

    /**
     * Used by Parcel readers, including the policy service stub, to rebuild a Policy with the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            return new Policy(in);
        }

        @Override
        public Policy[] newArray(int size) {
            // Returns an array of nulls for the Parcel machinery to fill.
            return new Policy[size];
        }
    };
}
