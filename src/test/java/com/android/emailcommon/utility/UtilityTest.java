/*
 * Checks that Utility.showToast, called on a worker thread, posts its toast to the main looper
 * instead of showing it at once.
 */
package com.android.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    /** A toast asked for on a background thread is shown on the main thread. */
    @Test
    public void toastFromBackgroundThreadShowsOnMainThread() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> Utility.showToast(app, R.string.permission_denied));
        worker.start();
        // join makes sure the call has returned, so no toast before idling means it was posted and
        // is not still pending on the worker.
        worker.join();
        assertNull(ShadowToast.getLatestToast());

        // Idling the main looper runs the posted toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }
}
