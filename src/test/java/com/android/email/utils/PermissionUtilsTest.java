/*
 * Checks PermissionUtils under Robolectric: requestPermissionsIfNeeded asks only for the
 * permissions the application lacks and returns whether it asked. showPermissionDeniedMessage
 * shows a toast only when its result array holds a refusal. The request checks read the shadow
 * activity's last recorded request. A call that asks for nothing leaves the earlier request in
 * place, and the second half of the first test depends on that.
 */
package com.android.email.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    /** Only the missing permissions are asked for; once granted nothing is asked. */
    @Test
    public void asksOnlyForMissingPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Only the first contacts permission is granted. The expected array below holds just the
        // second entry, so the test needs contactsPermissions to have exactly two entries.
        shadowOf(activity.getApplication()).grantPermissions(PermissionUtils.contactsPermissions[0]);

        // The request code 3 has to come back unchanged in the request that the shadow records.
        assertTrue(PermissionUtils.requestPermissionsIfNeeded(activity, null,
                PermissionUtils.contactsPermissions, 3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {PermissionUtils.contactsPermissions[1]}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(PermissionUtils.contactsPermissions);
        assertFalse(PermissionUtils.requestPermissionsIfNeeded(activity, null,
                PermissionUtils.contactsPermissions, 4));
        // Still 3, not 4: the second call found nothing missing and made no request, so the last
        // recorded request is the first one.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** A refusal is told by a toast; an answer that grants everything shows none. */
    @Test
    public void refusalShowsToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Each result array below has one entry per position in asked, paired with it by index.
        String[] asked = PermissionUtils.calendarPermissions;
        PermissionUtils.showPermissionDeniedMessage(activity, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A null here also guarantees that the toast text read below can only come from the second
        // call.
        assertNull(ShadowToast.getLatestToast());

        PermissionUtils.showPermissionDeniedMessage(activity, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(com.android.email.R.string.permission_denied),
                ShadowToast.getTextOfLatestToast());
    }
}
