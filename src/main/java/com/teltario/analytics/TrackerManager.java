/*
 * Decides whether analytics events from the app are forwarded to a single shared GATracker, based
 * on a bit field built from system properties, a Settings.System entry, the SKU and the app's
 * debug-logging preference. The first getInstance call builds the singleton, computes the flags
 * through updateTrackingState, and only then creates the tracker. Every static track method
 * repeats the same gate: it fetches the instance and calls the tracker only when isEnabled is
 * true. Later calls to updateTrackingState keep the fixed bits and recompute the changeable ones.
 */
package com.teltario.analytics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.email.Preferences;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.utility.Utility;
import com.teltario.pimcommon.AMAXReflector;

public class TrackerManager {

    /**
     * Static fields initialize in textual order, so this must stay above the initializers that
     * call getSettingsKey, which logs with it; moved below, those logs would carry a null tag.
     */
    private static final String LOG_TAG = TrackerManager.class.getName();

    /**
     * Each value is read once at class load, and is "unknown" when android.os.SystemProperties
     * cannot be found by reflection.
     */
    public static final String buildAppVersion = getSystemProperty("ro.build.app.version");
    public static final String asusSku = getSystemProperty("ro.build.asus.sku");
    public static final String asusVersion = getSystemProperty("ro.build.asus.version");
    public static final String buildProduct = getSystemProperty("ro.build.product");
    public static final String productName = getSystemProperty("ro.product.name");

    /**
     * Name of the Settings.System entry that holds the user's analytics choice, resolved once at
     * class load.
     */
    private static final String analyticsKey = getSettingsKey("asus_analytics");

    /**
     * Any SKU here that matches asusSku, ignoring case, clears bit 0x80 in initFlags.
     */
    private static final String[] disallowedSkus = Utility.KNOWN_SKUS;

    private static TrackerManager instance;

    /**
     * Static but assigned by the constructor, so it exists once the first getInstance call
     * returns; callers reach it only after that call.
     */
    private static AnalyticTracker tracker;

    /**
     * Bits: 0x01 initialized, 0x02 setting exists, 0x04 setting equals 1, 0x10 ro.debuggable above
     * 0, 0x20 debug logging on, 0x40 any known SKU, 0x80 SKU allowed.
     */
    private int mFlags;

    // Flags for states that are to be updated
    private boolean analyticsEnabled;

    private TrackerManager (Context context) {
        mFlags = 0;
        Context appContext = context.getApplicationContext();
        analyticsEnabled = false;

        // Must run before the tracker is built, because isReadyForTracking reads the flags set
        // here and would otherwise warn and return false.
        updateTrackingState(appContext);

        tracker = new GATracker(appContext, isReadyForTracking());
    }

    /**
     * start activity
     *
     * @param activity
     */
    public static void activityStart(Activity activity, GATracker.TrackerName trackerName) {
        // Any static entry point may be the first call and so create the singleton; the flags are
        // not refreshed here, only through updateTrackingState.
        if (getInstance(activity).isEnabled()) {
            tracker.activityStart(activity);
        }
    }

    /**
     * Track Screen
     *
     * @param trackerName
     * @param context
     * @param screenName
     */
    public static void trackScreen(GATracker.TrackerName trackerName, Context context, String screenName) {
        if (getInstance(context).isEnabled()) {
            tracker.trackView(trackerName, context, screenName);
        }
    }

    /**
     * Track Events
     *
     * @param trackerName
     * @param context
     * @param category
     * @param time
     * @param action
     */
    public static void trackEvent(GATracker.TrackerName trackerName, Context context, String category, long time, String action, String label) {
        if (getInstance(context).isEnabled()) {
            tracker.trackTiming(trackerName, context, category, time, action, label);
        }
    }

    /**
     * Track Event with a label
     * @param trackerName
     * @param context
     * @param category
     * @param action
     * @param label
     */
    public static void trackEventWithLabel(GATracker.TrackerName trackerName, Context context, String category, String action, String label, Long value) {
        if (getInstance(context).isEnabled()) {
            tracker.trackEvent(trackerName, context, category, action, label, value);
        }
    }

    /**
     * Track exception
     *
     * @param trackerName
     * @param context
     * @param errorMsg
     * @param throwable
     * @param isFatal
     */
    public static void trackException(GATracker.TrackerName trackerName, Context context, String errorMsg, Throwable throwable, boolean isFatal) {
        if (getInstance(context).isEnabled()) {
            tracker.trackException(trackerName, context, errorMsg, throwable, isFatal);
        }
    }

    /**
     * stop activity
     *
     * @param activity
     */
    public static void activityStop(Activity activity, GATracker.TrackerName trackerName) {
        if (getInstance(activity).isEnabled()) {
            tracker.activityStop(activity);
        }
    }

    /**
     * dispatch hits
     *
     * @param context
     */
    public static void dispatchHits(Context context) {
        if (getInstance(context).isEnabled()) {
            tracker.initDau(context);
        }
    }

    /**
     * get instance, if instance is null then create it.
     *
     * @param context
     * @return instance
     */
    public static TrackerManager getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new TrackerManager(context);
        }
        return instance;
    }

    /**
     * Initialize the flags that we will use.
     * It could also use to update the flags that changed.
     */
    private void initFlags(Context context) {
        // android.os.SystemProperties is reached via reflection
        Class mSystemPropertiesClazz = AMAXReflector.findClass( "android.os.SystemProperties");

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        //------------------------------------
        // Non-updatable flags
        if ((mFlags & 0x01) == 0) {
            // First run: the bits that cannot change while the process lives are computed here,
            // once.
            EmailLog.d(LOG_TAG, "Initializing flags...");
            mFlags = 0;
            //------------------------------------
            // bit 1
            // Check whether the analytics setting exists in Settings.System
            try {
                // The returned value is ignored; only whether the entry exists matters, and
                // absence shows up as the exception.
                Settings.System.getInt(contentResolver, analyticsKey);
                // Found this setting
                mFlags |= 0x02;
            } catch (Settings.SettingNotFoundException e) {
                // Couldn't get this value
                EmailLog.d(LOG_TAG, "Cannot find Analytics preference in Settings");
            }
            //------------------------------------
            // bit 4
            if (mSystemPropertiesClazz != null) {
                // The default of 0 makes a missing property count as a non-debuggable build.
                Integer roDebuggable =
                        (Integer) AMAXReflector.invokeStatic ("getInt", mSystemPropertiesClazz,
                                "ro.debuggable", Integer.valueOf(0));
                if (roDebuggable != null && roDebuggable > 0) {
                    EmailLog.d(LOG_TAG, "ro.debuggable is " + roDebuggable);
                    // This is a debug build
                    mFlags |= 0x10;
                }
                //------------------------------------
                // bit 7
                mFlags |= 0x80;
                // Bit 0x80 is set first and then cleared on a match, so it also stays clear when
                // the SystemProperties class is missing.
                for (String sku : disallowedSkus) {
                    if (sku.equalsIgnoreCase(asusSku)) {
                        EmailLog.d(LOG_TAG, "Analytics not allowed in "+asusSku+"SKU");
                        mFlags &= ~(0x80); // forcefully clear the analytics allowed flag
                    }
                }
            }
            //------------------------------------
            mFlags |= 0x01;
        } else {
            EmailLog.d(LOG_TAG, "Updating flags...");
            // Keeps 0x01, 0x02, 0x10 and 0x80 and drops the recomputed bits: for example 0xB7 &
            // 0x93 gives 0x93, which clears 0x04, 0x20 and 0x40.
            mFlags &= 0x93; // 0x93 == 0b10010011
        }
        //------------------------------------
        // Updatable flags
        if ((mFlags & 0x02) != 0) {
            // Read again on every call so that a change to the user setting can flip 0x04; the
            // entry disappearing after it was found becomes an IllegalStateException.
            try {
                // bit 2
                if (Settings.System.getInt(contentResolver, analyticsKey) == 1) {
                    // This setting is enabled; the user has allowed analytics gathering
                    mFlags |= 0x04;
                }
            } catch (Settings.SettingNotFoundException e) {
                // Should never happen; this should definitely have been found during initialization
                throw new IllegalStateException("Settings found during initialization," +
                        "but gone during update");
            }
        }
        //------------------------------------
        // bit 5
        if (Preferences.getInstance(context).isDebugLoggingEnabled()) {
            mFlags |= 0x20;
        }
        //------------------------------------
        // bit 6
        if (Utility.isAnyKnownSku()) {
            mFlags |= 0x40;
        }
    }

    private static String getSystemProperty(String key) {
        String unknownValue = "unknown";
        Class mSystemPropertiesClazz = AMAXReflector.findClass( "android.os.SystemProperties");
        if (mSystemPropertiesClazz == null) {
            return unknownValue;
        }
        // The property name is also the lookup key, with "unknown" as the fallback value.
        return (String)AMAXReflector.invokeStatic ("get", mSystemPropertiesClazz, key, unknownValue);
    }

    private static String getSettingsKey(String defaultKey) {
        String key = defaultKey;

        Class mSystemSettingsClazz = AMAXReflector.findClass( "android.provider.Settings$System");
        if (mSystemSettingsClazz != null) {
            // Uses the platform's ASUS_ANALYTICS constant when it exists, otherwise the default
            // passed in.
            key = (String) AMAXReflector.getStaticField ("ASUS_ANALYTICS", mSystemSettingsClazz, defaultKey);
            if (TextUtils.isEmpty(key)) {
                EmailLog.w(LOG_TAG, "Analytics Key was empty");
            }
        } else {
            EmailLog.d(LOG_TAG, "Cannot fetch Settings via Reflector;  default Analytics Key will be used");
        }

        EmailLog.d(LOG_TAG, "Analytics Key is: "+key);
        return key;
    }


    private boolean isReadyForTracking() {
        // The constructor calls updateTrackingState first, so this branch is reached only if that
        // order changes.
        if ((mFlags & 0x01) == 0) {
            EmailLog.w(LOG_TAG, "Flags not initialized before calling getters.");
            return false;
        }
        // True only for a debuggable build that also has debug logging enabled; the result is
        // passed to GATracker's constructor.
        return ((mFlags & 0x10) != 0 && (mFlags & 0x20) != 0);
    }

    public void updateTrackingState(Context context) {
        initFlags(context);
        // Example: flags 0x87 (allowed, setting exists and is 1) enables analytics; adding 0x40
        // for a known SKU disables it whatever the user setting says.
        if (((mFlags & 0x80) != 0) && ((mFlags & 0x40) == 0)) {
            analyticsEnabled = ((mFlags & 0x02) != 0) &&
                    ((mFlags & 0x04) != 0);
        } else {
            analyticsEnabled = false;
        }
    }

    public boolean isEnabled() {
        // Flags of 0 mean initFlags has never run, so the method reports disabled instead of
        // trusting the default false field.
        if ((mFlags & 0x01) == 0) {
            EmailLog.w(LOG_TAG, "Flags not initialized before calling getters.");
            return false;
        }
        return analyticsEnabled;
    }
}
