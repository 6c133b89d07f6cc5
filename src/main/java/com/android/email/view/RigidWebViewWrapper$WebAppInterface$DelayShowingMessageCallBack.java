package com.android.email.view;

public class RigidWebViewWrapper$WebAppInterface$DelayShowingMessageCallBack
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;
    private boolean heightSet;

    public RigidWebViewWrapper$WebAppInterface$DelayShowingMessageCallBack(RigidWebViewWrapper$WebAppInterface paramWebAppInterface, boolean paramBoolean)
    {
        this.owner = paramWebAppInterface;
        this.heightSet = paramBoolean;
    }


    @Override
    public void run()
    {
        owner.wrapper.contentShown = true;
        if (owner.wrapper.pageFinishedCallback != null)
            owner.wrapper.pageFinishedCallback.onContentShown(this.heightSet);
    }
}
