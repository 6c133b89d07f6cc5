/*
 * Lets a host add a given Fragment and later remove that same instance.
 */
package com.android.email.activity;

import android.app.Fragment;

/** 
 * Installs and uninstalls fragments.
 */
public interface  FragmentInstallable {
	
    public void installFragment(Fragment fragment);
    
    public void uninstallFragment(Fragment fragment);
    
}
