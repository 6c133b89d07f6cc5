/*
 * Callback that ignores all five button events. Its single EMPTY instance lets MessageActionView
 * call its callback without null checks.
 */
package com.android.email.view;

class MessageActionView$EmptyCallback implements MessageActionView$Callback {
    public static final MessageActionView$Callback EMPTY = new MessageActionView$EmptyCallback();

    /**
     * Private, so EMPTY is the only instance created here.
     */
    private MessageActionView$EmptyCallback() {
    }

    @Override
    public void onReadToggleClicked() {
    }

    @Override
    public void onFavoriteToggleClicked() {
    }

    @Override
    public void onReplyClicked() {
    }

    @Override
    public void onReplyAllClicked() {
    }

    @Override
    public void onForwardClicked() {
    }
}
