package com.android.email.activity;

/**
 * Routes the previous and next buttons of the command bars (both of the two-pane screen, the
 * one under a message on a phone) to the controller's message navigation.
 */
class UIControllerTwoPane$CommandButtonCallback implements MessageCommandButtonView.Callback {
    final UIControllerBase controller;

    UIControllerTwoPane$CommandButtonCallback(UIControllerBase controller) {
        this.controller = controller;
    }

    @Override
    public void onPrevious() {
        controller.moveToPreviousMessage();
    }

    @Override
    public void onNext() {
        controller.moveToNextMessage();
    }
}
