/*
 * Eight compose actions: picking To/CC/BCC recipients, expanding or adding CC/BCC, and editing
 * each field.
 */
package com.android.email.activity;

public enum MessageCompose$ComposeActions {
    PICK_TO_RECIPIENT,
    PICK_CC_RECIPIENT,
    PICK_BCC_RECIPIENT,
    EXPAND_CC_BCC,
    ADD_CC_BCC,
    TO_EDIT,
    CC_EDIT,
    BCC_EDIT
}
