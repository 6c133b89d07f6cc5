/*
 * Receives URL overrides, content-shown and image-click events from the wrapper.
 */
package com.android.email.view;

public interface RigidWebViewWrapper$IPageFinishedCallback
{
    boolean onOverrideUrl(String url);
    void onContentShown(boolean heightSet);
    void onImageClicked();
}
