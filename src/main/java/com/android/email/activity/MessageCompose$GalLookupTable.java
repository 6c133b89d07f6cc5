/*
 * Maps string keys to Uris and crosses Parcels as a single map: writeToParcel writes it with
 * writeMap, and the CREATOR reads it back into a new table. Two tables are equal when their maps
 * are equal, and the hash code comes from the same map, so equals and hashCode stay consistent.
 */
package com.android.email.activity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class MessageCompose$GalLookupTable implements Parcelable {
    private HashMap uriMap;
    public static final Parcelable.Creator CREATOR = new MessageCompose$GalLookupTable$1();

    MessageCompose$GalLookupTable() {
        uriMap = new HashMap(8);
    }

    MessageCompose$GalLookupTable(HashMap uriMap) {
        this.uriMap = uriMap;
    }

    public Uri getUri(String key) {
        // Returns null both for a missing key and for a key mapped to null; use containsKey to
        // tell the two apart.
        return (Uri) uriMap.get(key);
    }

    public void putUri(String key, Uri uri) {
        uriMap.put(key, uri);
    }

    public boolean containsKey(String key) {
        return uriMap.containsKey(key);
    }

    @Override
	public int describeContents() {
        return 0;
    }

    @Override
	public boolean equals(Object object) {
        boolean result;
        if (!(object instanceof MessageCompose$GalLookupTable)) {
            result = false;
        } else {
            result = uriMap.equals(((MessageCompose$GalLookupTable) object).uriMap);
        }
        return result;
    }

    @Override
	public int hashCode() {
        return uriMap.hashCode();
    }

    @Override
	public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(uriMap);
    }
}
