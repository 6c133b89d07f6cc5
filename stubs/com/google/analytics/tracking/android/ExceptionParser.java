// Stand-in for Google Analytics' com.google.analytics.tracking.android.ExceptionParser: turns an
// exception into the description an exception hit carries.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
