/*
 * Declares an empty interface: no constants, no methods, no nested types.
 */
package com.android.email.provider;

public interface RecentSentProvider$Tables {
}
