/*
 * Callback that opens no link: handleLink always returns false, and the fragment uses INSTANCE
 * when given null.
 */
package com.android.email.activity;

public class MessageViewFragmentBase2$EmptyCallback implements MessageViewFragmentBase2$Callback {
    public static final MessageViewFragmentBase2$Callback INSTANCE =
            new MessageViewFragmentBase2$EmptyCallback();

    @Override
    public boolean handleLink(String link) {
        return false;
    }
}
