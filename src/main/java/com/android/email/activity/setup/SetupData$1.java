/*
 * Parcelable creator behind SetupData.CREATOR: createFromParcel hands the parcel to the SetupData
 * parcel constructor, and newArray allocates a typed SetupData array of the requested size.
 */
package com.android.email.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

final class SetupData$1 implements Parcelable.Creator
{

    public SetupData[] createArray(int x0)
    {
        return new SetupData[x0];
    }
    
    @Override
    public Object[] newArray(int x0)
    {
        return createArray(x0);
    }    
    
    @Override
    public Object createFromParcel(Parcel x0)
    {
        return createSetupData(x0);
    }    
    
    public SetupData createSetupData(Parcel parcel)
    {
        return new SetupData(parcel);
    }

}
