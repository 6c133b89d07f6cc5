/*
 * Parcelable creator behind the chips entry CREATOR: createFromParcel uses the entry's parcel
 * constructor, and newArray allocates a typed entry array.
 */
package com.android.email.chips;

import android.os.Parcel;
import android.os.Parcelable;

final class AsusChipsEntry$1 implements Parcelable.Creator {

    public AsusChipsEntry[] createArray(int size) {
        return new AsusChipsEntry[size];
    }

    public Object[] newArray(int size) {
        return createArray(size);
    }

    public Object createFromParcel(Parcel source) {
        return createEntry(source);
    }

    public AsusChipsEntry createEntry(Parcel parcel) {
        return new AsusChipsEntry(parcel);
    }
}
