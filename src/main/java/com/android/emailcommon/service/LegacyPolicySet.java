/*
 * Unpacks the bit-packed security flags in one long into a new Policy, shifting each field down
 * and masking it to its width. Only the password, screen lock, remote wipe and encryption fields
 * are set. Every other field keeps the plain Policy default, such as the -1 truncation sizes and
 * maxSyncInterval 0.
 */
package com.android.emailcommon.service;

import com.android.emailcommon.provider.Policy;

/**
 * Reads the security policy that accounts kept, before the Policy table, packed into the
 * Account.securityFlags column (a long):
 * bits 0-4 minimum password length, 5-8 password mode, 9-13 maximum failed passwords,
 * 15-31 maximum screen lock time in seconds, 32 remote wipe, 33-40 password expiration days,
 * 41-48 password history, 49-53 complex characters, 54 encryption.
 */
public class LegacyPolicySet {
    private static final int PASSWORD_LENGTH_SHIFT = 0;
    private static final long PASSWORD_LENGTH_MASK = 0x1FL;
    private static final int PASSWORD_MODE_SHIFT = 5;
    private static final long PASSWORD_MODE_MASK = 0xFL;
    private static final int PASSWORD_MAX_FAILS_SHIFT = 9;
    private static final long PASSWORD_MAX_FAILS_MASK = 0x1FL;
    private static final int SCREEN_LOCK_TIME_SHIFT = 15;
    /**
     * 17 bits, so lock times up to 131071 seconds survive; bit 14 is read by no field.
     */
    private static final long SCREEN_LOCK_TIME_MASK = 0x1FFFFL;
    private static final long REQUIRE_REMOTE_WIPE = 1L << 32;
    private static final int PASSWORD_EXPIRATION_SHIFT = 33;
    private static final long PASSWORD_EXPIRATION_MASK = 0xFFL;
    private static final int PASSWORD_HISTORY_SHIFT = 41;
    private static final long PASSWORD_HISTORY_MASK = 0xFFL;
    private static final int PASSWORD_COMPLEX_CHARS_SHIFT = 49;
    private static final long PASSWORD_COMPLEX_CHARS_MASK = 0x1FL;
    private static final long REQUIRE_ENCRYPTION = 1L << 54;

    public static Policy flagsToPolicy(long flags) {
        Policy policy = new Policy();
        // Worked example: flags = (1L << 32) | (300L << 15) | 6 gives minimum length 6, mode 0,
        // max fails 0, lock time 300 and remote wipe true. All other fields are zero or false.
        policy.mPasswordMinLength = (int) ((flags >> PASSWORD_LENGTH_SHIFT) & PASSWORD_LENGTH_MASK);
        policy.mPasswordMode = (int) ((flags >> PASSWORD_MODE_SHIFT) & PASSWORD_MODE_MASK);
        policy.mPasswordMaxFails = (int) ((flags >> PASSWORD_MAX_FAILS_SHIFT) & PASSWORD_MAX_FAILS_MASK);
        policy.mMaxScreenLockTime = (int) ((flags >> SCREEN_LOCK_TIME_SHIFT) & SCREEN_LOCK_TIME_MASK);
        // Single-bit flags are tested with & against their constant, so the set bit reads as true
        // regardless of the other bits.
        policy.mRequireRemoteWipe = (flags & REQUIRE_REMOTE_WIPE) != 0;
        policy.mPasswordExpirationDays =
                (int) ((flags >> PASSWORD_EXPIRATION_SHIFT) & PASSWORD_EXPIRATION_MASK);
        policy.mPasswordHistory = (int) ((flags >> PASSWORD_HISTORY_SHIFT) & PASSWORD_HISTORY_MASK);
        policy.mPasswordComplexChars =
                (int) ((flags >> PASSWORD_COMPLEX_CHARS_SHIFT) & PASSWORD_COMPLEX_CHARS_MASK);
        policy.mRequireEncryption = (flags & REQUIRE_ENCRYPTION) != 0;
        return policy;
    }
}
