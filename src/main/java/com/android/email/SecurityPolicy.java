package com.android.email;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;

/**
 * The device security that servers ask of their accounts (screen lock, encryption, remote
 * wipe), enforced through the device administrator SecurityPolicy$PolicyAdmin. An account whose
 * policy the device doesn't meet is put on security hold.
 */
public class SecurityPolicy {
    private static final String TAG = "SecurityPolicy";
    private static SecurityPolicy sInstance = null;

    private final Context mContext;
    private final DevicePolicyManager mDPM;
    private final ComponentName mAdminName;

    public static synchronized SecurityPolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecurityPolicy(context.getApplicationContext());
        }
        return sInstance;
    }

    private SecurityPolicy(Context context) {
        mContext = context;
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminName = new ComponentName(context, SecurityPolicy$PolicyAdmin.class);
    }

    /** The device administrator component, for the request to make the app one. */
    public ComponentName getAdminComponent() {
        return mAdminName;
    }

    /**
     * True when the device meets the policy. A policy that asks for nothing always is; any other
     * needs the app to be an active device administrator, a good enough screen lock if it asks
     * for a password, and storage encryption if it asks for that.
     */
    public boolean isActive(Policy policy) {
        if (policy == null || (policy.mPasswordMode == Policy.PASSWORD_MODE_NONE
                && policy.mMaxScreenLockTime == 0 && policy.mPasswordMaxFails == 0
                && !policy.mRequireRemoteWipe && !policy.mRequireEncryption)) {
            return true;
        }
        if (!mDPM.isAdminActive(mAdminName)) {
            return false;
        }
        if (policy.mPasswordMode != Policy.PASSWORD_MODE_NONE
                && (!mContext.getSystemService(KeyguardManager.class).isDeviceSecure()
                        || !mDPM.isActivePasswordSufficient())) {
            return false;
        }
        return !policy.mRequireEncryption || mDPM.getStorageEncryptionStatus()
                == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
    }

    /**
     * Stores the policy a server gave the account (and its key for the policy), and holds the
     * account while the device doesn't meet it.
     */
    public void setAccountPolicy(long accountId, Policy policy, String securityKey) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        if (policy != null) {
            policy.save(mContext);
        }
        ContentValues cv = new ContentValues();
        cv.put("policyKey", policy != null ? policy.mId : 0);
        cv.put("securitySyncKey", securityKey);
        account.update(mContext, cv);
        boolean hold = !isActive(policy);
        setAccountHoldFlag(mContext, accountId, hold);
        if (hold) {
            // The user is asked to set up the device as the policy requires.
            NotificationController.getInstance(mContext).notifySecuritySetup(accountId);
        }
    }

    /** A server asked to wipe the device: done through the device administrator. */
    public void remoteWipe() {
        if (mDPM.isAdminActive(mAdminName)) {
            mDPM.wipeData(0);
        } else {
            EmailLog.w(TAG, "remote wipe asked, but the app is no device administrator");
        }
    }

    /** Takes off hold each account whose policy the device now meets. */
    void releaseHolds() {
        Cursor c = mContext.getContentResolver().query(Account.CONTENT_URI,
                new String[] { "_id", "policyKey" }, "(flags & ?) != 0",
                new String[] { Integer.toString(Account.FLAGS_SECURITY_HOLD) }, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                if (isActive(Policy.restorePolicyWithId(mContext, c.getLong(1)))) {
                    setAccountHoldFlag(mContext, c.getLong(0), false);
                    NotificationController.getInstance(mContext).cancelSecurityNotifications();
                }
            }
        } finally {
            c.close();
        }
    }

    public static void setAccountHoldFlag(Context context, long accountId, boolean hold) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            return;
        }
        int flags = hold ? account.mFlags | Account.FLAGS_SECURITY_HOLD
                : account.mFlags & ~Account.FLAGS_SECURITY_HOLD;
        if (flags != account.mFlags) {
            ContentValues cv = new ContentValues();
            cv.put("flags", flags);
            account.update(context, cv);
        }
    }
}
