/*
 * Runs 33 ms after a height is applied. It marks the wrapper's content as shown, which lets queued
 * inline-image replacements go ahead, then tells the page callback whether the height was
 * absolute.
 */
package com.android.email.view;

public class RigidWebViewWrapper$WebAppInterface$DelayShowingMessageCallBack
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;
    private boolean heightSet;

    public RigidWebViewWrapper$WebAppInterface$DelayShowingMessageCallBack(RigidWebViewWrapper$WebAppInterface webAppInterface, boolean absolute)
    {
        this.owner = webAppInterface;
        this.heightSet = absolute;
    }


    @Override
    public void run()
    {
        owner.wrapper.contentShown = true;
        if (owner.wrapper.pageFinishedCallback != null)
            owner.wrapper.pageFinishedCallback.onContentShown(this.heightSet);
    }
}
