/*
 * Base record of one external package the app depends on: its name, version code and a validity
 * flag, which subclasses fill in from refreshVersion through setState or setStateAndPackage.
 */
package com.android.email.dependedpackages;

import android.content.Context;

public abstract class DependedPackageInfo {
    private String packageName;
    /**
     * -1 means not yet resolved; DependedPackageManager.getInfo refreshes any entry still at -1.
     */
    private int versionCode = -1;
    private boolean isValid = false;
    DependedPackageInfo(String pkgName) {
        packageName = pkgName;
    }
    
    public abstract void refreshVersion(Context context);

    protected void setState(boolean valid, int versionCode) {
        isValid = valid;
        this.versionCode = versionCode;
    }

    protected void setStateAndPackage(boolean valid, int versionCode, String name) {
        isValid = valid;
        this.versionCode = versionCode;
        this.packageName = name;
    }
    
    public String getPackageName() {
        return packageName;
    }

    public boolean isValid() {
        return isValid;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
