package com.android.email.activity;

/**
 * What the message view asks of its host.
 */
public interface MessageViewFragmentBase2$Callback {
    /** A link in the message body was clicked; true if the host opened it. */
    public boolean handleLink(String link);
}
