/*
 * Helpers for an external task content provider. supportTask reports true only when the provider's
 * authority resolves and both READ_TASK and WRITE_TASK are granted. createLaterBundle packs task
 * fields into a Bundle under fixed "extra_later_" keys.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

/**
 * This class is for task utilities.
 */
public class TaskUtilities{
    /**
     * This is the same authority that supportTask resolves. The field is public and not final, so
     * callers can reassign it.
     */
    public static Uri TASK_AUTHORITY_URI = Uri.parse("content://com.teltario.task");
    
    /** 
     * Check if ASUS TaskProvider is supported and its permissions are granted.
     */
    public static boolean supportTask(Context context) {
        final PackageManager pm = context.getPackageManager();
        // With flags 0, a null result means no provider is installed for this authority, and the
        // method returns false.
        ProviderInfo pi = pm.resolveContentProvider("com.teltario.task", 0);
        if(null != pi) {
        	int read = context.checkCallingOrSelfPermission("android.permission.READ_TASK");
        	int write = context.checkCallingOrSelfPermission("android.permission.WRITE_TASK");
        	// If either permission is denied, the method returns false.
        	if(PackageManager.PERMISSION_GRANTED == read &&
        	   PackageManager.PERMISSION_GRANTED == write) {
        	    return true;
        	}
        	return false;
        }
        return false;      
    }
    
    public static Bundle createLaterBundle(String address, String title, String snippet, int type, long time, boolean isHighImportance){
    	Bundle data = new Bundle();
    	// The address is stored under the title key, the title under the subtitle key and the
    	// snippet under the description key.
    	data.putString("extra_later_title", address);
        data.putString("extra_later_subtitle", title);
        data.putString("extra_later_description", snippet);
        data.putInt("extra_later_task_type", type);
        data.putLong("extra_later_time", time);
        // The save-image flag is always written as false.
        data.putBoolean("extra_boolean_issaveimage", false);
        // The importance key is only added for high importance. Otherwise it is absent and the
        // receiver falls back to its own default.
        if(isHighImportance){
        	data.putInt("extra_later_importance", 2);
        }
        
        return data;
    }

}
