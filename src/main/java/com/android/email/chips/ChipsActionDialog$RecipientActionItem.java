/*
 * Pairs a display name with the action its dialog row triggers, and parcels both as a string
 * followed by a serialized enum, the order CREATOR reads them back.
 */
package com.android.email.chips;

import android.os.Parcel;
import android.os.Parcelable;

public class ChipsActionDialog$RecipientActionItem
    implements Parcelable
{

    private ChipsActionDialog$RecipientAction action;
    private String mName;

    public static final Parcelable.Creator CREATOR = new ChipsActionDialog$RecipientActionItem$1();

    public ChipsActionDialog$RecipientActionItem(String name, ChipsActionDialog$RecipientAction action)
    {
        mName = name;
        this.action = action;
    }

    /**
     * Zero, because the item holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    public ChipsActionDialog$RecipientAction getAction()
    {
        return action;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The name goes first, matching the read order in CREATOR.
        parcel.writeString(mName);
        parcel.writeSerializable(action);
    }


}
