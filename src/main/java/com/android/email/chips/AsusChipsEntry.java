/*
 * Value for one recipient chip: an Address plus contact id, photo URI and a settable contact URI,
 * with equality and hashing based on the address alone. Factory methods build it either from an
 * Address or from a name and email, and it parcels its fields in a fixed order that the parcel
 * constructor reads back.
 */
package com.android.email.chips;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.emailcommon.mail.Address;

public class AsusChipsEntry
        implements Parcelable {

    public static final Parcelable.Creator CREATOR = new AsusChipsEntry$1();
    
    private final int mEntryType;

    private final long mContactId;

    private final String mHeaderText;

    private final Uri mPhotoUri;

    private final Address mAddress;

    private Uri mContactUri;
    
    /**
     * Reads fields in writeToParcel's order; a null or empty URI string becomes a null Uri.
     */
    AsusChipsEntry(Parcel parcel) {
        mEntryType = parcel.readInt();
        mContactId = parcel.readLong();
        mHeaderText = parcel.readString();
        String photoUriString = parcel.readString();
        if (!TextUtils.isEmpty(photoUriString)) {
            mPhotoUri = Uri.parse(photoUriString);
        } else {
            mPhotoUri = null;
        }
        mAddress = (Address) parcel.readSerializable();
        String contactUriString = parcel.readString();
        if (!TextUtils.isEmpty(contactUriString)) {
            mContactUri = Uri.parse(contactUriString);
        } else {
            mContactUri = null;
        }
    }
    
    /**
     * Both private constructors fix the entry type at 0 and use the same header marker; only the
     * source of the Address differs.
     */
    private AsusChipsEntry(Address address, long contactId, Uri contactPhoto, Uri contactUri) {
        mAddress = address;
        mEntryType = 0;
        mContactId = contactId;
        mPhotoUri = contactPhoto;
        mHeaderText = "no_header_address";
        mContactUri = contactUri;
    }
    
    private AsusChipsEntry(String displayName, String emailAddress, long contactId, Uri contactPhoto, Uri contactUri) {
        mAddress = new Address(displayName, emailAddress);
        mEntryType = 0;
        mContactId = contactId;
        mPhotoUri = contactPhoto;
        mHeaderText = "no_header_address";
        mContactUri = contactUri;
    }
    
    public static AsusChipsEntry createFromAddress(Address address, long contactId,
            Uri contactPhoto, Uri contactUri) {
        final AsusChipsEntry entry = new AsusChipsEntry(address, contactId, contactPhoto, contactUri);
        return entry;
    }

    public static AsusChipsEntry createFromNames(String displayName, String emailAddress, long contactId,
            Uri contactPhoto, Uri contactUri) {
        final AsusChipsEntry entry = new AsusChipsEntry(displayName, emailAddress, contactId, contactPhoto, contactUri);
        return entry;
    }
    
    public int describeContents() {
        return 0;
    }

    /**
     * Only the address is compared, so two entries for the same address with different contact
     * ids, photos or contact URIs are equal; hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            if (o instanceof AsusChipsEntry) {
                final AsusChipsEntry that = (AsusChipsEntry) o;
                final Address address = that.getAddress();
                return mAddress.equals(address);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mAddress != null ? mAddress.hashCode() : 0;
    }
    
    /**
     * Returns the personal-name part of the address, or null when there is no address.
     */
    public String getDisplayName() {
        return mAddress != null ? mAddress.getPersonal() : null;
    }

    public String getEmailAddress() {
        return mAddress.getAddress();
    }

    public long getContactId() {
        return mContactId;
    }

    public Address getAddress() {
        return mAddress;
    }

    public Uri getContactUri() {
        return mContactUri;
    }

    /**
     * The only mutable field, and not part of equality.
     */
    public void setContactUri(Uri contactUri) {
        mContactUri = contactUri;
    }
    
    /**
     * URIs are written as strings or null and the Address as a Serializable; changing this order
     * requires the same change in the parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mEntryType);
        parcel.writeLong(mContactId);
        parcel.writeString(mHeaderText);
        if (mPhotoUri != null) {
            parcel.writeString(mPhotoUri.toString());
        } else {
            parcel.writeString(null);
        }
        parcel.writeSerializable(mAddress);
        if (mContactUri != null) {
            parcel.writeString(mContactUri.toString());
        } else {
            parcel.writeString(null);
        }
    }

}
