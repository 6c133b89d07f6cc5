package com.android.emailcommon;

/**
 * Logging switches; all are disabled.
 */
public class Logging {
    /**
     * These are compile-time constants, so they are inlined into callers. Changing one needs
     * callers recompiled.
     */
    final static public boolean LOGD = false;
    final static public boolean LOGS = false;
    final static public boolean LOG_VERBOSE = false;
}
