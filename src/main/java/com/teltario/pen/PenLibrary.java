package com.teltario.pen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.view.View;

import com.teltario.pimcommon.AMAXReflector;

import java.util.concurrent.atomic.AtomicBoolean;

public class PenLibrary
{
    public static class SDK_VERSION_CODES
    {
    }

    /**
     * @hide
     */
    public static final int DEVICE_PEN_SDK_VERSION = SystemProperties.getInt("ro.build.asus.version.pensdk", 0);
    

    /**
     * @param version minimum pen SDK version
     * @return compare level of DEVICE_PEN_SDK_VERSION to specific level
     */
    public final static boolean supportPenVersion(int version)
    {
        // When the property is absent it reads as 0, so any version of 1 or more is unsupported.
        return DEVICE_PEN_SDK_VERSION >= version;
    }

    private static AtomicBoolean sHasPenFeatureInitialized = new AtomicBoolean(false);

    private static boolean sHasPenFeature;

    /**
     * @param context
     * @return true if support PEN feature
     */
    public final static boolean hasPenFeature(Context context)
    {
        if (supportPenVersion(1))
        {
            // Only the first call queries the package manager. Later calls return the cached
            // value, even when they pass a different context.
            synchronized (PenLibrary.class)
            {
                if(sHasPenFeatureInitialized.compareAndSet(false, true))
                {
                    PackageManager pm = context.getPackageManager();
                    // A null package manager leaves the feature false and the flag set, so the query
                    // is never retried.
                    if (pm != null)
                    {
                        sHasPenFeature = pm.hasSystemFeature("asus.hardware.pen");
                    }
                }

                return sHasPenFeature;
            }
        }
        return false;
    }

    /**
     * @param v target view for icon change
     * @param style icon sources
     * @return result of setting the icon, false if the pen SDK is not supported
     */
    public final static boolean setStylusIcon(View v, int style)
    {
        // Below pen SDK version 1, the view is left untouched and the result is false.
        if (supportPenVersion(1))
        {
            return Boolean.TRUE.equals(AMAXReflector.invokeMethod("setPreferedStylusIcon", v, new Object[]{Integer.valueOf(style)}));
        }
        else
        {
            return false;
        }
    }
}
