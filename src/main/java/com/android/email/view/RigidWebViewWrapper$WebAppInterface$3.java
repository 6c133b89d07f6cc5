/*
 * Forwards a click on a page image to the wrapper's page callback on the UI thread, and does
 * nothing when no callback is set.
 */
package com.android.email.view;

class RigidWebViewWrapper$WebAppInterface$3
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;

    RigidWebViewWrapper$WebAppInterface$3(RigidWebViewWrapper$WebAppInterface webAppInterface)
    {
        owner = webAppInterface;
    }

    @Override
    public void run()
    {
        if (owner.wrapper.pageFinishedCallback != null)
            owner.wrapper.pageFinishedCallback.onImageClicked();
    }
}
