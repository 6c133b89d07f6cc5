/*
 * Routes the five button presses of a message action view to the read, favorite, reply, reply-all
 * and forward operations of the controller it was built with. The one-pane controller installs
 * this callback when a message view attaches and clears it on detach.
 */
package com.android.email.activity;

import com.android.email.view.MessageActionView$Callback;

class UIControllerOnePane$MessageActionCallBack implements MessageActionView$Callback {
    final UIControllerBase controller;

    UIControllerOnePane$MessageActionCallBack(UIControllerBase controller) {
        this.controller = controller;
    }

    @Override
    public void onReadToggleClicked() {
        controller.toggleRead();
    }

    @Override
    public void onFavoriteToggleClicked() {
        controller.toggleFavorite();
    }

    @Override
    public void onReplyClicked() {
        controller.replyMessage();
    }

    @Override
    public void onReplyAllClicked() {
        controller.replyAllMessage();
    }

    @Override
    public void onForwardClicked() {
        controller.forwardMessage();
    }
}
