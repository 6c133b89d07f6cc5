package com.android.email.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.android.email.R;

import java.util.ArrayList;

/**
 * Run-time permissions: the groups the app asks for, asking, and telling the user of a refusal.
 */
public class PermissionUtils {
    public static final String[] contactsPermissions = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public static final String[] calendarPermissions = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };

    /**
     * Asks for those of the permissions that are not granted, through the fragment when there is
     * one, so that its onRequestPermissionsResult gets the answer.
     * @return true when a request was made and the caller must wait for the answer
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, Fragment fragment,
            String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        String[] request = missing.toArray(new String[0]);
        if (fragment != null) {
            fragment.requestPermissions(request, requestCode);
        } else {
            activity.requestPermissions(request, requestCode);
        }
        return true;
    }

    public static boolean hasStoragePermission(Context context) {
        for (String permission : storagePermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a toast when any of the permissions was refused. Without results (null), the
     * permissions' present state is read instead.
     */
    public static void showPermissionDeniedMessage(Context context, String[] permissions,
            int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            int result = grantResults != null ? grantResults[i]
                    : context.checkSelfPermission(permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
