/*
 * Picks which of two gallery apps, and which activity in it, should receive a multi-pick request,
 * and records that choice in the inherited DependedPackageInfo state. refreshVersion checks the
 * gallery package first, then falls back to the ephoto package using version thresholds.
 * createMultiPickIntent then addresses the last resolved target. The target is kept in static
 * fields, so every instance sees the latest resolution.
 */
package com.android.email.dependedpackages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.email.utils.EmailLog;

public class AsusGalleryPackageInfo extends DependedPackageInfo {
    /**
     * Static, so shared across instances; the constructor overwrites both empty initial values.
     */
    private static String packageName = "";
    private static String activityName = "";
    AsusGalleryPackageInfo() {
        super("com.teltario.gallery");
        packageName = "com.teltario.gallery";
        activityName = "com.teltario.gallery.app.EPhotoActivity";
    }

    /**
     * Updates the static target and the base class state together, so getPackageName and
     * getResolvedPackage agree afterward.
     */
    private void setTarget(boolean isValid, int versionCode, String pkgName, String actName) {
        packageName = pkgName;
        activityName = actName;
        setStateAndPackage(isValid, versionCode, packageName);
    }

    @Override
    public void refreshVersion(Context context) {
        // With no context the version stays -1, so DependedPackageManager.getInfo calls
        // refreshVersion again on the next lookup; the previous target is kept.
        if (context == null) {
            setState(true, -1);
            return;
        }
        
        PackageManager pm = context.getPackageManager();
        try {
            // com.teltario.gallery takes priority. If it is installed, it is chosen whatever its
            // version.
            PackageInfo pi = pm.getPackageInfo("com.teltario.gallery", 0);
            if (pi != null) {
                setTarget(true, pi.versionCode, "com.teltario.gallery", "com.teltario.gallery.app.EPhotoActivity");
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            EmailLog.w("MailClient", "PictureViewer not found, start looking for ImageBrowser...");
        }

        // Thresholds for com.teltario.ephoto: a version of at least 6000000 uses EPhotoActivity, and
        // 5000000 to 5999999 uses EPhoto. For example, 5400000 resolves to EPhoto.
        final int mineVersionCode = 6000000;
        // Stays -1 when getPackageInfo returns null, which falls below both thresholds and reaches
        // the "cannot support" log.
        int versionCode = -1;
        try {
            PackageInfo pi = pm.getPackageInfo("com.teltario.ephoto", 0);
            if (pi != null) {
                versionCode = pi.versionCode;
            }
            if (versionCode >= mineVersionCode) {
                setTarget(true, pi.versionCode, "com.teltario.ephoto", "com.teltario.ephoto.app.EPhotoActivity");
                return;
            }
            // Older versions expose multi-pick through a different activity
            if (versionCode >= 5000000) {
                setTarget(true, pi.versionCode, "com.teltario.ephoto", "com.teltario.ephoto.app.EPhoto");
                return;
            }
            EmailLog.w("MailClient", "The ImageBrowser on this device cannot support multi-pick");
        } catch (PackageManager.NameNotFoundException e) {
            EmailLog.w("MailClient", "ImageBrowser not found either. Multi-picking is disabled.");
        }
        // Reached when neither package qualifies: marks the info invalid with version 0, but the
        // static target fields keep their earlier values.
        setState(false, 0);
    }
   
    /**
     * True only for the exact gallery or ephoto package name; a null or empty name returns false.
     */
    public boolean isSupportedPackage(String pkg) {
        boolean result = false;
        if (!TextUtils.isEmpty(pkg)) {
            if (pkg.equals("com.teltario.gallery")) {
                result = true;
            } else if (pkg.equals("com.teltario.ephoto")) {
                result = true;
            }
        }
        return result;
    }

    public String getResolvedPackage() {
        return packageName;
    }
    
    public String getEPhotoPackage() {
        return "com.teltario.ephoto";
    }
    
    public String getGalleryPackage() {
        return "com.teltario.gallery";
    }

    /**
     * Targets whatever refreshVersion resolved last. Before any refresh this is the
     * com.teltario.gallery default set by the constructor.
     */
    public Intent createMultiPickIntent() {
        Intent intent = new Intent("ASUS_MULTI_SELECT_PICKER");
        intent.setType("*/*");
        // An explicit component, so the intent goes straight to the resolved activity instead of
        // being matched by action and type.
        intent.setClassName(packageName, activityName);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return intent;
    }
    
}
