/*
 * Sets the web view's layout height to wrap-content on the UI thread after the page reports a
 * replaced image with no height attribute, so the view can grow as that image loads.
 */
package com.android.email.view;

import android.view.ViewGroup;

class RigidWebViewWrapper$WebAppInterface$2
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;

    RigidWebViewWrapper$WebAppInterface$2(RigidWebViewWrapper$WebAppInterface webAppInterface)
    {
        owner = webAppInterface;
    }

    @Override
    public void run()
    {
        if (owner.wrapper.webView != null)
        {
            ViewGroup.LayoutParams layoutParams = owner.wrapper.webView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            owner.wrapper.webView.setLayoutParams(layoutParams);
            owner.wrapper.webView.requestLayout();
        }
    }
}
