package com.android.email.activity;

/**
 * Routes the previous and next buttons of both command bars to the controller's message
 * navigation.
 */
class UIControllerTwoPane$CommandButtonCallback implements MessageCommandButtonView.Callback {
    final UIControllerTwoPane controller;

    UIControllerTwoPane$CommandButtonCallback(UIControllerTwoPane controller) {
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
