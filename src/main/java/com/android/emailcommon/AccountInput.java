/*
 * Holds one email account's settings and passes them between processes as a Parcelable. The
 * settings are the address, the credentials, the two server hosts, a certificate flag and two
 * pairs of parallel name/value arrays. writeToParcel and the Parcel constructor must write and
 * read the fields in exactly the same order, and CREATOR connects the two through
 * AccountInputCreator. The no-argument constructor fills the arrays with nine setting names and
 * nine sync flag names, each paired by index with an empty value or false. equals compares every
 * field, while hashCode uses only the two server strings.
 */
package com.android.emailcommon;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountInput implements Parcelable {
    public String email = "";
    public String userName = "";
    public String password = "";
    public String incomingServer = "";
    public String outgoingServer = "";
    /**
     * Crosses a Parcel as the int 1 or 0, because it is written with writeInt.
     */
    public boolean acceptAllCertificates = false;
    /**
     * Parallel to serverSettingValues: the value at index i belongs to the name at index i, so
     * both arrays are expected to have the same length.
     */
    public String[] serverSettingNames = null;
    public String[] serverSettingValues = null;
    /**
     * Parallel to syncFlagValues in the same index-by-index way.
     */
    public String[] syncFlagNames = null;
    public boolean[] syncFlagValues = null;

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * This sequence is the wire format. password is written after the two servers rather than in
     * declaration order, and the Parcel constructor reads in this same sequence. Reordering only
     * one side shifts every later field.
     */
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.email);
        parcel.writeString(this.userName);
        parcel.writeString(this.incomingServer);
        parcel.writeString(this.outgoingServer);
        parcel.writeString(this.password);
        parcel.writeInt(this.acceptAllCertificates ? 1 : 0);
        parcel.writeStringArray(this.serverSettingNames);
        parcel.writeStringArray(this.serverSettingValues);
        parcel.writeStringArray(this.syncFlagNames);
        parcel.writeBooleanArray(this.syncFlagValues);
    }

    /**
     * Resets every field to its default, then overwrites each one from the Parcel in the order
     * writeToParcel used. It therefore only decodes data that writeToParcel produced.
     */
    public AccountInput(Parcel parcel) {
        this.email = "";
        this.userName = "";
        this.incomingServer = "";
        this.outgoingServer = "";
        this.password = "";
        this.acceptAllCertificates = false;
        this.serverSettingNames = null;
        this.serverSettingValues = null;
        this.syncFlagNames = null;
        this.syncFlagValues = null;
        this.email = parcel.readString();
        this.userName = parcel.readString();
        this.incomingServer = parcel.readString();
        this.outgoingServer = parcel.readString();
        this.password = parcel.readString();
        // Any value other than 1 reads as false.
        this.acceptAllCertificates = parcel.readInt() == 1 ? true : false;
        // An array that was null when written comes back as null here, not as an empty array.
        this.serverSettingNames = parcel.createStringArray();
        this.serverSettingValues = parcel.createStringArray();
        this.syncFlagNames = parcel.createStringArray();
        this.syncFlagValues = parcel.createBooleanArray();
    }

    /**
     * Builds a template account with empty strings and no certificate bypass. The first block
     * repeats the field initializers, and the arrays are then replaced with the fixed name lists.
     */
    public AccountInput() {
        this.email = "";
        this.userName = "";
        this.incomingServer = "";
        this.outgoingServer = "";
        this.password = "";
        this.acceptAllCertificates = false;
        this.serverSettingNames = null;
        this.serverSettingValues = null;
        this.syncFlagNames = null;
        this.syncFlagValues = null;
        this.email = "";
        this.userName = "";
        this.incomingServer = "";
        this.outgoingServer = "";
        this.password = "";
        this.acceptAllCertificates = false;
        // The index is the key shared with serverSettingValues; for example,
        // serverSettingValues[3] holds the value for "IncomingServerPort".
        this.serverSettingNames = new String[9];
        this.serverSettingNames[0] = "Domain";
        this.serverSettingNames[1] = "IncomingServerType";
        this.serverSettingNames[2] = "IncomingServer";
        this.serverSettingNames[3] = "IncomingServerPort";
        this.serverSettingNames[4] = "IncomingServerSecurity";
        this.serverSettingNames[5] = "SMTPServer";
        this.serverSettingNames[6] = "SMTPServerPort";
        this.serverSettingNames[7] = "SMTPServerSecurity";
        this.serverSettingNames[8] = "SMTPServerSecurityAcceptAllCertificate";
        // Sized from the names array so every name has a slot. Each slot starts as the empty
        // string rather than null.
        this.serverSettingValues = new String[this.serverSettingNames.length];
        for (int dataIndex = 0; dataIndex < this.serverSettingValues.length; dataIndex++) {
            this.serverSettingValues[dataIndex] = "";
        }
        this.syncFlagNames = new String[9];
        this.syncFlagNames[0] = "SyncEmail";
        this.syncFlagNames[1] = "SyncContacts";
        this.syncFlagNames[2] = "SyncCalendar";
        this.syncFlagNames[3] = "SyncTask";
        this.syncFlagNames[4] = "SyncNotes";
        this.syncFlagNames[5] = "SyncBackup";
        this.syncFlagNames[6] = "SyncWiFiNetworks";
        this.syncFlagNames[7] = "SyncApps";
        this.syncFlagNames[8] = "SyncBrowserFavorites";
        // One flag per sync name, all false. New boolean arrays already default to false, so the
        // loop only makes that explicit.
        this.syncFlagValues = new boolean[this.syncFlagNames.length];
        for (int i = 0; i < this.syncFlagValues.length; i++) {
            this.syncFlagValues[i] = false;
        }
    }

    /**
     * Returns false at the first mismatch. This object's five string fields are dereferenced
     * directly, so they must be non-null. The other object's fields may be null, which simply
     * yields false.
     */
    public boolean equals(Object o) {
        boolean res = false;

        if (o instanceof AccountInput) {
            AccountInput another = (AccountInput)o;

            if (this.email.equals(another.email) &&
                    this.userName.equals(another.userName) &&
                    this.password.equals(another.password) &&
                    this.incomingServer.equals(another.incomingServer) &&
                    this.outgoingServer.equals(another.outgoingServer) &&
                    this.acceptAllCertificates == another.acceptAllCertificates) {
                // Each of the four arrays follows the same rule. Both null counts as equal and
                // exactly one null as unequal; otherwise the lengths and every element must match.
                if ((this.serverSettingNames != null && another.serverSettingNames != null)) {
                    if (this.serverSettingNames.length != another.serverSettingNames.length) {
                        return res;
                    }
                    // Entries that are null on both sides count as equal
                    for (int i = 0; i < this.serverSettingNames.length; ++i) {
                        // The two null tests come before equals, so equals is never called on a
                        // null element. For example, null against "Domain" fails on the first
                        // test, and null against null skips the entry.
                        if ((this.serverSettingNames[i] != null || another.serverSettingNames[i] != null) &&
                                ((this.serverSettingNames[i] == null && another.serverSettingNames[i] != null) ||
                                (this.serverSettingNames[i] != null && another.serverSettingNames[i] == null) ||
                                !this.serverSettingNames[i].equals(another.serverSettingNames[i]))) {
                            return res;
                        }
                    }
                } else if ((this.serverSettingNames != null && another.serverSettingNames == null) ||
                        (this.serverSettingNames == null && another.serverSettingNames != null)) {
                    return res;
                }
                if ((this.serverSettingValues != null && another.serverSettingValues != null)) {
                    if (this.serverSettingValues.length != another.serverSettingValues.length) {
                        return res;
                    }
                    for (int i = 0; i < this.serverSettingValues.length; ++i) {
                        if ((this.serverSettingValues[i] != null || another.serverSettingValues[i] != null) &&
                                ((this.serverSettingValues[i] == null && another.serverSettingValues[i] != null) ||
                                (this.serverSettingValues[i] != null && another.serverSettingValues[i] == null) ||
                                !this.serverSettingValues[i].equals(another.serverSettingValues[i]))) {
                            return res;
                        }
                    }
                } else if ((this.serverSettingValues != null && another.serverSettingValues == null) ||
                        (this.serverSettingValues == null && another.serverSettingValues != null)) {
                    return res;
                }
                if ((this.syncFlagNames != null && another.syncFlagNames != null)) {
                    if (this.syncFlagNames.length != another.syncFlagNames.length) {
                        return res;
                    }
                    for (int i = 0; i < this.syncFlagNames.length; ++i) {
                        if ((this.syncFlagNames[i] != null || another.syncFlagNames[i] != null) &&
                                ((this.syncFlagNames[i] == null && another.syncFlagNames[i] != null) ||
                                (this.syncFlagNames[i] != null && another.syncFlagNames[i] == null) ||
                                !this.syncFlagNames[i].equals(another.syncFlagNames[i]))) {
                            return res;
                        }
                    }
                } else if ((this.syncFlagNames != null && another.syncFlagNames == null) ||
                        (this.syncFlagNames == null && another.syncFlagNames != null)) {
                    return res;
                }
                if ((this.syncFlagValues != null && another.syncFlagValues != null)) {
                    if (this.syncFlagValues.length != another.syncFlagValues.length) {
                        return res;
                    }
                    for (int i = 0; i < this.syncFlagValues.length; ++i) {
                        // Boolean flags are compared directly by value.
                        if (this.syncFlagValues[i] != another.syncFlagValues[i]) {
                            return res;
                        }
                    }
                } else if ((this.syncFlagValues != null && another.syncFlagValues == null) ||
                        (this.syncFlagValues == null && another.syncFlagValues != null)) {
                    return res;
                }
                // Reached only when every string, the flag and all four arrays matched.
                res = true;
            }
        }

        return res;
    }

    /**
     * Combines only the two server names as incomingServer.hashCode() * 13 +
     * outgoingServer.hashCode(). This stays consistent with equals, because equal objects always
     * have equal servers. A default instance has "" for both, whose hash is 0, giving 0 * 13 + 0 =
     * 0.
     */
    public int hashCode() {
        int code = this.incomingServer.hashCode();
        code *= 13;
        code += this.outgoingServer.hashCode();
        return code;
    }

    /**
     * Android's Parcel machinery looks up this static field by name to rebuild instances, so it
     * must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new AccountInputCreator();
}
