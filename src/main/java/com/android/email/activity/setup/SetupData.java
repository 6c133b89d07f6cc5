/*
 * Holds the state of an account-setup flow in one process-wide instance that static getters and
 * setters read and write, creating it lazily on first use. Callers start a flow with init or
 * setModeAndAccount, which store the mode and then clear the other per-flow fields through reset;
 * later steps fill in credentials, policy and flags. saveToBundle and restoreFromBundle carry the
 * instance across activity recreation by parceling it, and a restore replaces the shared instance
 * outright. Account types are a fixed string table that maps to and from indexes.
 */
package com.android.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;

import java.util.ArrayList;

public class SetupData implements Parcelable {

    /**
     * Order matters: getAccountTypeIndex and getAccountType translate between these strings and
     * their positions, so inserting or reordering entries changes the index each string maps to.
     */
    public static final String[] accountTypes = {
            "normal", "eas", "pop/imap", "edit", "force", "rtc", "rtl", "oauth2.0"
    };
    /**
     * Created lazily by getInstance and swapped wholesale by restoreFromBundle; every static
     * accessor goes through it.
     */
    private static SetupData sInstance = null;
    public static final Parcelable.Creator CREATOR = new SetupData$1();
    private AccountAuthenticatorResponse mAuthenticatorResponse;
    // Account list
    private ArrayList mAccountList;
    private Account mAccount;
    private String mPassword;
    private String mUsername;
    private int mMode;
    private int mFlowMode;
    private boolean mAutoDiscover;
    private Policy mPolicy;
    private boolean mIsManualSetup;
    private boolean mDefault;
    private boolean mHasSecurityOptions;

    /**
     * mAccount stays null until init, setModeAndAccount or setAccount runs, so setPolicy needs one
     * of those first.
     */
    private SetupData() {
        mMode = 0;
        mFlowMode = 0;
        mAutoDiscover = true;
        mIsManualSetup = false;
        mDefault = false;
        mHasSecurityOptions = false;
        mAuthenticatorResponse = null;
        mAccountList = new ArrayList();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans arrive as ints where
     * only 1 means true. The account list is not in the parcel, so a restored instance starts with
     * an empty list.
     */
    public SetupData(Parcel parcel) {
        mMode = 0;
        mFlowMode = 0;
        mAutoDiscover = true;
        mIsManualSetup = false;
        mDefault = false;
        mHasSecurityOptions = false;
        mAuthenticatorResponse = null;
        mAccountList = new ArrayList();
        ClassLoader classLoader = getClass().getClassLoader();
        mMode = parcel.readInt();
        mAccount = (Account) parcel.readParcelable(classLoader);
        mUsername = parcel.readString();
        mPassword = parcel.readString();
        mFlowMode = parcel.readInt();
        mAutoDiscover = parcel.readInt() == 1;
        mPolicy = (Policy) parcel.readParcelable(classLoader);
        mIsManualSetup = parcel.readInt() == 1;
        mDefault = parcel.readInt() == 1;
        mHasSecurityOptions = parcel.readInt() == 1;
        mAuthenticatorResponse = (AccountAuthenticatorResponse) parcel.readParcelable(classLoader);
    }

    /**
     * The mode is set before reset, which leaves mMode untouched, and the caller's account then
     * replaces the fresh Account that reset creates; assigning the account before reset would lose
     * it.
     */
    public static void setModeAndAccount(int mode, Account account) {
        SetupData setupdata = getInstance();
        setupdata.mMode = mode;
        setupdata.reset();
        setupdata.mAccount = account;
    }

    public static void setAuthenticatorResponse(AccountAuthenticatorResponse response) {
        getInstance().mAuthenticatorResponse = response;
    }

    public static void setAutoDiscover(boolean autoDiscover) {
        getInstance().mAutoDiscover = autoDiscover;
    }

    public static void setDefault(boolean flag) {
        getInstance().mDefault = flag;
    }

    /**
     * Linear, case-sensitive search of accountTypes; for example "eas" yields 1, while an unknown
     * string or null yields -1 because equals never matches null.
     */
    public static int getAccountTypeIndex(String s) {
        int i = 0;
        do {
            if (i >= accountTypes.length) {
                return -1;
            }
            if (accountTypes[i].equals(s)) {
                break;
            }
            i++;
        } while (true);
        return i;
    }

    public static void setAccountList(ArrayList accountList) {
        getInstance().mAccountList = accountList;
    }

    /**
     * Stores the policy both here and on the current account, so mAccount must be non-null when
     * this is called.
     */
    public static void setPolicy(Policy policy) {
        SetupData setupdata = getInstance();
        setupdata.mPolicy = policy;
        setupdata.mAccount.mPolicy = policy;
    }

    /**
     * No bounds check: an index outside 0 to 7 throws ArrayIndexOutOfBoundsException, so a -1 from
     * getAccountTypeIndex must not be passed in.
     */
    public static String getAccountType(int i) {
        return accountTypes[i];
    }

    public static void setMode(int mode) {
        getInstance().mMode = mode;
    }

    public static void setFlowMode(int flowMode) {
        getInstance().mFlowMode = flowMode;
    }

    public static Account getAccount() {
        return getInstance().mAccount;
    }

    public static String getPassword() {
        return getInstance().mPassword;
    }

    public static String getUsername() {
        return getInstance().mUsername;
    }

    /**
     * Parcels the shared instance under the fixed key that restoreFromBundle looks up; getInstance
     * creates one first if none exists.
     */
    public static void saveToBundle(Bundle bundle) {
        bundle.putParcelable("com.teltario.email.setupdata", getInstance());
    }

    /**
     * A null bundle or one without the key falls back to the current or a newly created instance;
     * otherwise the unparceled copy becomes the shared instance and the old state is dropped.
     */
    public static synchronized SetupData restoreFromBundle(Bundle bundle) {
        SetupData setupdata;
        if (bundle != null && bundle.containsKey("com.teltario.email.setupdata")) {
            sInstance = (SetupData) bundle.getParcelable("com.teltario.email.setupdata");
            setupdata = sInstance;
        } else {
            setupdata = getInstance();
        }
        return setupdata;
    }

    /**
     * Keeps the new mode and the account list, since reset touches neither, and gives the flow a
     * fresh empty Account.
     */
    public static void init(int mode) {
        SetupData setupdata = getInstance();
        setupdata.mMode = mode;
        setupdata.reset();
    }

    public static boolean isDefault() {
        return getInstance().mDefault;
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized SetupData getInstance() {
        if (sInstance == null) {
            sInstance = new SetupData();
        }
        return sInstance;
    }

    public static int getMode() {
        return getInstance().mMode;
    }

    public static ArrayList getAccountList() {
        return getInstance().mAccountList;
    }

    public static boolean isAutoDiscover() {
        return getInstance().mAutoDiscover;
    }

    public static Policy getPolicy() {
        return getInstance().mPolicy;
    }

    public static boolean isManualSetup() {
        return getInstance().mIsManualSetup;
    }

    public static AccountAuthenticatorResponse getAuthenticatorResponse() {
        return getInstance().mAuthenticatorResponse;
    }

    public static void setPassword(String password) {
        getInstance().mPassword = password;
    }

    public static void setUsername(String username) {
        getInstance().mUsername = username;
    }

    public static void setAccount(Account account) {
        getInstance().mAccount = account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns every per-flow field to its default except mMode and mAccountList, and installs a
     * new Account rather than null.
     */
    void reset() {
        mPolicy = null;
        mIsManualSetup = false;
        mAutoDiscover = true;
        mFlowMode = 0;
        mHasSecurityOptions = false;
        mAccount = new Account();
        mDefault = false;
        mUsername = null;
        mPassword = null;
        mAuthenticatorResponse = null;
    }

    /**
     * Field order here must match the Parcel constructor; booleans are written as 1 or 0, and the
     * nested parcelables may be null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mMode);
        parcel.writeParcelable(mAccount, 0);
        parcel.writeString(mUsername);
        parcel.writeString(mPassword);
        parcel.writeInt(mFlowMode);
        parcel.writeInt(mAutoDiscover ? 1 : 0);
        parcel.writeParcelable(mPolicy, 0);
        parcel.writeInt(mIsManualSetup ? 1 : 0);
        parcel.writeInt(mDefault ? 1 : 0);
        parcel.writeInt(mHasSecurityOptions ? 1 : 0);
        parcel.writeParcelable(mAuthenticatorResponse, 0);
    }

}
