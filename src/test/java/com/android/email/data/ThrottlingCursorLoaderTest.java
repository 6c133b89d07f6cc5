/*
 * Checks that ThrottlingCursorLoader throttles content changes. CountingLoader counts forceLoad
 * calls instead of querying. The first change after start reloads at once, further changes within
 * the wait do not, and once the main looper has advanced by MAX_TIMEOUT exactly one deferred
 * reload follows.
 */
package com.android.email.data;

import static org.junit.Assert.assertEquals;

import com.android.emailcommon.provider.EmailContent$Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThrottlingCursorLoaderTest {
    /** Counts the reloads the content changes lead to. */
    static class CountingLoader extends ThrottlingCursorLoader {
        int mLoads;

        CountingLoader() {
            super(RuntimeEnvironment.getApplication(), EmailContent$Message.CONTENT_URI, null,
                    null, null, null);
        }

        @Override
        public void forceLoad() {
            mLoads++;
        }
    }

    @Test
    public void aBurstOfChangesGivesOneReloadAfterTheWait() {
        CountingLoader loader = new CountingLoader();
        loader.startLoading();
        // Counts from here, since starting may itself load.
        int started = loader.mLoads;
        loader.onContentChanged();
        assertEquals(started + 1, loader.mLoads);
        loader.onContentChanged();
        loader.onContentChanged();
        assertEquals(started + 1, loader.mLoads);
        ShadowLooper.idleMainLooper(ThrottlingCursorLoader.MAX_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(started + 2, loader.mLoads);
    }
}
