/*
 * Rebuilds recipient action items from a parcel, reading the name and then the serialized action
 * in the same order writeToParcel writes them; reordering either side would misread the parcel.
 * newArray returns a typed array of the requested size.
 */
package com.android.email.chips;

import android.os.Parcel;
import android.os.Parcelable;

final class ChipsActionDialog$RecipientActionItem$1
    implements Parcelable.Creator
{


    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return createItemFromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size)
    {
        return createItemArray(size);
    }

    public ChipsActionDialog$RecipientActionItem[] createItemArray(int size)
    {
        return new ChipsActionDialog$RecipientActionItem[size];
    }

    public ChipsActionDialog$RecipientActionItem createItemFromParcel(Parcel parcel)
    {
        String name = parcel.readString();
        ChipsActionDialog$RecipientAction action = (ChipsActionDialog$RecipientAction)parcel.readSerializable();
        return new ChipsActionDialog$RecipientActionItem(name, action);
    }
}
