/*
 * Rebuilds AccountInput objects for its CREATOR field by delegating to the AccountInput Parcel
 * constructor.
 */
package com.android.emailcommon;

import android.os.Parcel;
import android.os.Parcelable;

final class AccountInputCreator implements Parcelable.Creator {
    public AccountInput createFromParcel(Parcel parcel) {
        return new AccountInput(parcel);
    }

    public AccountInput[] newArray(int size) {
        return new AccountInput[size];
    }
}
