package com.android.email.view;

public interface RigidWebViewWrapper$IPageFinishedCallback
{
    boolean onOverrideUrl(String paramString);
    void onContentShown(boolean paramBoolean);
    void onImageClicked();
}
