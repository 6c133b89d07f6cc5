/*
 * Holds one sender choice: an account id, an email address and a display name, plus the compose
 * screen it belongs to. All values are set at construction, and only the display name is private.
 */
package com.android.email.activity;

public class MessageCompose$FromInfo {
    String accountId;
    final MessageCompose compose;
    private String mDisplayName;
    String emailAddress;

    public MessageCompose$FromInfo(MessageCompose compose, String accountId, String emailAddress, String displayName) {
        this.compose = compose;
        this.accountId = accountId;
        this.emailAddress = emailAddress;
        this.mDisplayName = displayName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
