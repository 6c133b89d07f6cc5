/*
 * Rebuilds a GalLookupTable from a parcel by reading back the map that writeToParcel wrote, and
 * makes arrays of it. The Object-typed overrides delegate to the typed methods.
 */
package com.android.email.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

final class MessageCompose$GalLookupTable$1 implements Parcelable.Creator {

    public MessageCompose$GalLookupTable[] createArray(int size) {
        return new MessageCompose$GalLookupTable[size];
    }

    @Override
	public Object createFromParcel(Parcel parcel) {
        return fromParcel(parcel);
    }

    @Override
	public Object[] newArray(int size) {
        return createArray(size);
    }

    public MessageCompose$GalLookupTable fromParcel(Parcel parcel) {
        HashMap map = parcel.readHashMap(null);
        return new MessageCompose$GalLookupTable(map);
    }
}
