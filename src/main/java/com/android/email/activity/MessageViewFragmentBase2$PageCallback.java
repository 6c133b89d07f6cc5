/*
 * Forwards the body web view's URL, content-shown and image-click events to the fragment.
 * onOverrideUrl returns the fragment's answer, and the heightSet flag is not passed on.
 */
package com.android.email.activity;

import com.android.email.view.RigidWebViewWrapper$IPageFinishedCallback;

/**
 * Hands the body view's events to the message view.
 */
class MessageViewFragmentBase2$PageCallback implements RigidWebViewWrapper$IPageFinishedCallback {
    private final MessageViewFragmentBase2 fragment;

    MessageViewFragmentBase2$PageCallback(MessageViewFragmentBase2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onOverrideUrl(String url) {
        return fragment.onUrlClicked(url);
    }

    @Override
    public void onContentShown(boolean heightSet) {
        fragment.onContentShown();
    }

    @Override
    public void onImageClicked() {
        fragment.onImageClicked();
    }
}
