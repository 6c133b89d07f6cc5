/*
 * Picks the counter a recorded address raises: OUT raises out_count, IN raises in_count.
 */
package com.android.email.provider;

public enum RecentSentProvider$UpdateOperation {
    OUT,
    IN
}
