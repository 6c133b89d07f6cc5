/*
 * Recipient list being edited; its ordinal is saved, so the order matters.
 */
package com.android.email.chips;

enum EditChipsActivity$Mode {
    TO_MODE,
    CC_MODE,
    BCC_MODE
}
