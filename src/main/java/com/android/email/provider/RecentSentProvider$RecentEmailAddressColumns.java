/*
 * Declares an empty interface with no constants, methods or nested types.
 */
package com.android.email.provider;

public interface RecentSentProvider$RecentEmailAddressColumns {
}
