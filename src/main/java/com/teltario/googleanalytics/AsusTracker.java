/*
 * Wraps Google Analytics EasyTracker for the app. The static initializer reads system properties
 * reflectively to set the monkey, debuggable and enable flags. Every public activity and send
 * method is gated on the tracker being enabled, debug.monkey being false and ro.debuggable being
 * 1. The shared Tracker is built lazily on first use by initialTracker, which attaches nine
 * build-info custom dimensions and an exception parser that writes full stack traces.
 */
package com.teltario.googleanalytics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.android.email.utils.EmailLog;
import com.teltario.pimcommon.AMAXReflector;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class AsusTracker {
    /**
     * With this false, the debug log lines in the send methods never run.
     */
    private static boolean LOGD = false;
    /**
     * Defaults to true. The static initializer clears it when the SKU property equals "CN" in any
     * case.
     */
    public static boolean sEnableTracker = true;
    private static boolean isMonkey = false;
    private static boolean isDebug = false;
    
    /**
     * The cached tracker stays null until getInstance first builds it. getTracker returns it from
     * then on.
     */
    private static Tracker sGaTracker = null;

    /**
     * These are read during class initialization. Each holds "unknown" when SystemProperties
     * cannot be loaded.
     */
    private static final String APP_VERSION = getString("ro.build.app.version");
    private static final String ASUS_SKU = getString("ro.build.asus.sku");
    private static final String ASUS_VERSION = getString("ro.build.asus.version");
    private static final String BUILD_PRODUCT = getString("ro.build.product");
    private static final String PRODUCT_NAME = getString("ro.product.name");

    // Read monkey/debuggable state and disable tracking on CN SKUs
    static {
    	// If the class is unavailable, isDebug stays false. The gate then blocks every tracking
    	// call, even though sEnableTracker stays true.
    	Class<?> systemProperties = AMAXReflector.getClass("android.os.SystemProperties");
    	if (systemProperties != null) {
    		Boolean pIsMonkey = (Boolean) AMAXReflector.callFeatureMethod("getBoolean",
    				systemProperties, "debug.monkey", Boolean.valueOf(false));
    		// A null result leaves isMonkey at its false default.
    		isMonkey = pIsMonkey == null ? isMonkey : pIsMonkey.booleanValue();
    		Integer debuggable = (Integer) AMAXReflector.callFeatureMethod("getInt",
    				systemProperties, "ro.debuggable", Integer.valueOf(0));
    		// Only the exact value 1 counts as debuggable.
    		isDebug = debuggable.intValue() == 1;
    		String pSKU = (String) AMAXReflector.callFeatureMethod("get",
    				systemProperties, "ro.build.asus.sku", "unknown");
    		sEnableTracker = !"CN".equalsIgnoreCase(pSKU);
    	}
    }
    
	private static String getString(String property) {
    	Class<?> systemProperties = AMAXReflector.getClass("android.os.SystemProperties");
    	
		// The method returns the cast result of SystemProperties.get with "unknown" as the
		// default.
		return null == systemProperties ?
                    "unknown" :
                    (String) AMAXReflector.callFeatureMethod("get",
                            systemProperties,
                            property,
                            "unknown");
	}
	
    /**
     * The context is set on EasyTracker before getTracker is called. The tracker then receives
     * custom dimensions 1 to 9, made from build fields and the cached properties.
     */
    public static Tracker initialTracker(Context context) {
    	EasyTracker.getInstance().setContext(context);    	
    	GoogleAnalytics.getInstance(context).setDebug(isDebug);
    	
    	Tracker tracker = EasyTracker.getTracker();
    	tracker.setCustomDimension(1, Build.MODEL);
    	tracker.setCustomDimension(2, APP_VERSION);
    	tracker.setCustomDimension(3, ASUS_SKU);
    	tracker.setCustomDimension(4, ASUS_VERSION);
    	tracker.setCustomDimension(5, Build.FINGERPRINT);
    	tracker.setCustomDimension(6, BUILD_PRODUCT);
    	tracker.setCustomDimension(7, Build.TYPE);
    	tracker.setCustomDimension(8, Build.DEVICE);
    	tracker.setCustomDimension(9, PRODUCT_NAME);    	
    	tracker.setExceptionParser(new AnalyticsExceptionParser());

		return tracker;
    }

    public static void activityStart(Activity activity) {
    	// The same three-part gate guards every public entry point, so no tracker is created
    	// unless all three conditions hold.
    	if (sEnableTracker && !isMonkey && isDebug) {
    		getInstance(activity).activityStart(activity);
    	}
    }

    public static void activityStop(Activity activity) {
    	if (sEnableTracker && !isMonkey && isDebug) {
    	    getInstance(activity).activityStop(activity);
    	}
    }

	public static void sendEvents(Context context, String category, String action, String label,
			Long value) {        
		if (sEnableTracker && !isMonkey && isDebug) {
			if (LOGD) EmailLog.d("AsusTracker", "sendEvents : ( " + context.toString() + ", " 
		            	+ category + ", " + action + " , " + label + ", " + value + " )");
			getTracker(context).sendEvent(category, action, label, value);
		}
	}
    
	public static void sendTiming(Context context, String category, long intervalInMilliseconds,
			String name, String label) {
		if (sEnableTracker && !isMonkey && isDebug) {
			if (LOGD) EmailLog.d("AsusTracker", "sendTiming : ( " + context.toString() + ", " 
		            	+ category + ", " + intervalInMilliseconds + " , " + name + ", " + label +" )");
			getTracker(context).sendTiming(category, intervalInMilliseconds, name, label);
		}
	}
	
    public static void sendView(Context context, String viewName) {
    	if (sEnableTracker && !isMonkey && isDebug) {
    		if (LOGD) EmailLog.d("AsusTracker", "sendView : ( " + context.toString() + ", " + viewName);
    		getTracker(context).sendView(viewName);
    	}
    }

	/**
	 * Builds sGaTracker on the first call. It returns the EasyTracker singleton, not the Tracker
	 * that was built.
	 */
	private static EasyTracker getInstance(Context context) {
		if(sGaTracker == null) {
		    sGaTracker = initialTracker(context);
		}
    	return EasyTracker.getInstance();
	}
	
	private static Tracker getTracker(Context context) {
		if(sGaTracker == null) {
			// Called only for its side effect of filling sGaTracker.
			getInstance(context);
		}
		if(LOGD) EmailLog.d("AsusTracker", "sGaTracker = " + sGaTracker);

		return sGaTracker;
	}    

    public static class AnalyticsExceptionParser implements ExceptionParser {

        @Override
        public String getDescription(String p_description, Throwable p_throwable) {
            // Example result: "Description: d, Exception: java.io.IOException: x,\n" followed by
            // one frame per line.
            return "Description: " + p_description + ", Exception: " + getExceptionDescription(p_throwable);
        }

        private String getExceptionDescription(Throwable p_throwable) {
            StringBuilder result = new StringBuilder();
            result.append(p_throwable.toString());
            result.append(",\n");
            StackTraceElement[] trace = p_throwable.getStackTrace();
            // Every frame, including the last, is followed by ",\n". An empty trace yields only
            // the throwable text and one ",\n".
            for (StackTraceElement element : trace) {
                String oneElement = element.toString();
                result.append(oneElement);
                result.append(",\n");
            }
            return result.toString();
        }

    }    
}
