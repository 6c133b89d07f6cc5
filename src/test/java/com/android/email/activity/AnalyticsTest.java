/*
 * Drives the app through MailScreensTest's screens, then reads the hits the analytics Tracker has
 * stored, filtered by hit type and by event action, to check what the app reported. Before each
 * test, the static tracker singletons are nulled by reflection, so the next start builds them as a
 * fresh process would. The gate test does this again after each change to the device setting or a
 * build property. Hits are read from the tracker's private mHits list under the tracker's lock.
 * settle() drains the main looper so that a report that should not happen has had its chance to
 * appear before a test asserts its absence.
 */
package com.android.email.activity;

import static com.android.email.activity.MailScreensTest.start;
import static com.android.email.activity.MailScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.setup.AccountSetupChooser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.teltario.analytics.TrackerManager;
import com.teltario.googleanalytics.AsusTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The analytics reports as the app makes them, on the Google Analytics stand-in (which keeps the
 * hits it is given): the device's gate, the screens, an event with its switch, the daily report.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Shared screen fixture: its setUp and tearDown bracket each test here, and its context
     * supplies the content resolver for the device setting.
     */
    final MailScreensTest mScreens = new MailScreensTest();

    @Before
    public void setUp() throws Exception {
        mScreens.setUp();
        // Clears the singletons after the screens' setup, so the first start in each test builds
        // its trackers anew.
        newProcess();
    }

    @After
    public void tearDown() {
        mScreens.tearDown();
        // Drops the build property override the gate test sets, so later tests see the default
        // build.
        ShadowSystemProperties.reset();
    }

    /** The analytics singletons as a new process has them. */
    static void newProcess() throws Exception {
        set(TrackerManager.class, "instance");
        set(TrackerManager.class, "tracker");
        set(EasyTracker.class, "sInstance");
        set(AsusTracker.class, "sGaTracker");
    }

    /**
     * Nulls a static field by reflection; getDeclaredField throws NoSuchFieldException when the
     * class has no field of that name, so the test fails rather than running with a stale
     * singleton.
     */
    static void set(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, null);
    }

    /** The device's own switch for analytics, as the device sets it. */
    void allowAnalytics() {
        // Stored as an int setting under this key; the first test shows the app reports nothing
        // while the setting is absent.
        Settings.System.putInt(mScreens.mContext.getContentResolver(), "asus_analytics", 1);
    }

    /**
     * Returns the stored hits whose "type" entry equals the given type, in stored order, or an
     * empty list when no tracker exists yet.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> hits(String type) {
        List<Map<String, String>> hits = new ArrayList<>();
        Tracker tracker = EasyTracker.getTracker();
        if (tracker != null) {
            // Reads under the tracker's own lock, since the app may still be adding hits while a
            // test polls.
            synchronized (tracker) {
                try {
                    Field f = Tracker.class.getDeclaredField("mHits");
                    f.setAccessible(true);
                    for (Map<String, String> hit : (List<Map<String, String>>) f.get(tracker)) {
                        // Exact, case-sensitive match on the hit's type, such as "appview" or
                        // "event".
                        if (hit.get("type").equals(type)) {
                            hits.add(hit);
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    // A renamed or changed field becomes a test failure instead of an empty
                    // result.
                    throw new AssertionError(e);
                }
            }
        }
        return hits;
    }

    /**
     * Narrows event hits to one action; because action.equals is called on the argument, an event
     * without an action entry is simply dropped.
     */
    static List<Map<String, String>> events(String action) {
        List<Map<String, String>> events = hits("event");
        events.removeIf(hit -> !action.equals(hit.get("action")));
        return events;
    }

    /**
     * Advances the main looper's clock ten times by 100 ms, one simulated second in all, running
     * whatever falls due at each step.
     */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aScreenReportsOnlyWhereTheDeviceAllowsAnalytics() throws Exception {
        // The device's setting is absent: nothing is reported.
        start();
        // Gives any report triggered by the start time to arrive before the test asserts that none
        // did.
        settle();
        assertEquals(0, hits("appview").size());

        // Switched on: the setup screen the start opens is reported, with the device's model.
        allowAnalytics();
        // Fresh singletons, so the next start builds its trackers with the setting now present.
        newProcess();
        start();
        // No account was added, so the start lands on the account setup chooser, whose view is the
        // first appview hit.
        waitFor("the screen's view", () -> !hits("appview").isEmpty());
        Map<String, String> view = hits("appview").get(0);
        assertEquals(AccountSetupChooser.class.getCanonicalName(), view.get("screen"));
        // Custom dimension 1 carries the device model.
        assertEquals(Build.MODEL, view.get("cd1"));

        // A build for a restricted market reports nothing, the setting notwithstanding.
        ShadowSystemProperties.override("ro.build.asus.sku", "CN");
        // The property is overridden before the trackers are rebuilt, while the device setting
        // stays on from above.
        newProcess();
        start();
        settle();
        assertEquals(0, hits("appview").size());
    }

    @Test
    public void composeReportsItsKindWhileItsSwitchIsOn() throws Exception {
        allowAnalytics();
        // An account lets the start open the mail screen, whose menu holds the compose item.
        mScreens.account();
        Activity a = start();
        // The assertion requires that the activity handled the compose item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.compose));
        waitFor("the compose event", () -> events("ComposeMail").size() == 1);
        Map<String, String> event = events("ComposeMail").get(0);
        assertEquals("MessageCompose", event.get("category"));
        assertEquals("New", event.get("label"));

        // Turns the compose-type switch off in the same shared preferences the app reads.
        Preferences.getSharedPreferences(a).edit()
                .putBoolean("switch_sendComposeMailType", false).commit();
        assertTrue(shadowOf(a).clickMenuItem(R.id.compose));
        settle();
        // Still exactly one event: after a full settle, the second compose added none.
        assertEquals(1, events("ComposeMail").size());
    }

    @Test
    public void theDailyReportGoesOutOnceADayAndResetsItsCounters() throws Exception {
        allowAnalytics();
        mScreens.account();
        Preferences prefs = Preferences.getInstance(mScreens.mContext);
        // Three long-press deletes are counted, so the daily report is expected to carry "3".
        for (int i = 0; i < 3; i++) {
            prefs.incrementNamedCount("longpress_delete");
        }
        // The device's clock on today's date (the host's starts at 1970, a day already reported).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        start();
        waitFor("the daily use", () -> events("Daily_Use").size() == 1
                && events("longpress_delete").size() == 1);
        // The count is sent as the event's value string, and the stored counter is then zeroed.
        assertEquals("3", events("longpress_delete").get(0).get("value"));
        assertEquals(0, prefs.getInt("longpress_delete", 0));

        // The mail screen again the same day: no second report.
        start();
        settle();
        // Still one Daily_Use event, because the day has already been reported.
        assertEquals(1, events("Daily_Use").size());
    }
}
