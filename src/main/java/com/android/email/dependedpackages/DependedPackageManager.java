/*
 * Static registry from package name to DependedPackageInfo, filled once when the class loads.
 * getInfo refreshes an entry lazily while its version code is -1, and refreshInfo forces a refresh
 * on every call.
 */
package com.android.email.dependedpackages;

import android.content.Context;

import java.util.HashMap;

public class DependedPackageManager {
    private static OmletPackageInfo omletInfo;
    private static AsusGalleryPackageInfo asusGalleryInfo;
    private static HashMap packageInfos = new HashMap();
    static {
        omletInfo = new OmletPackageInfo();
        packageInfos.put(omletInfo.getPackageName(), omletInfo);
        asusGalleryInfo = new AsusGalleryPackageInfo();
        // Both gallery keys map to the same instance, so a refresh through either name updates one
        // shared object.
        packageInfos.put(asusGalleryInfo.getEPhotoPackage(), asusGalleryInfo);
        packageInfos.put(asusGalleryInfo.getGalleryPackage(), asusGalleryInfo);
    }
    
    public static boolean isDependedPackage(String name) {
        return packageInfos.containsKey(name);
    }
    
    /**
     * The name must be registered (see isDependedPackage); otherwise get returns null and
     * getVersionCode throws NullPointerException.
     */
    public static DependedPackageInfo getInfo(Context context, String name) {
        DependedPackageInfo info = (DependedPackageInfo)packageInfos.get(name);
        if (info.getVersionCode() == -1) {
            info.refreshVersion(context);
        }
        return info;
    }
    
    public static void refreshInfo(Context context, String name) {
        DependedPackageInfo info = (DependedPackageInfo)packageInfos.get(name);
        info.refreshVersion(context);
    }
}
