package com.android.email.view;

import android.view.ViewGroup;

class RigidWebViewWrapper$WebAppInterface$2
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;

    RigidWebViewWrapper$WebAppInterface$2(RigidWebViewWrapper$WebAppInterface paramWebAppInterface)
    {
        owner = paramWebAppInterface;
    }

    @Override
    public void run()
    {
        if (owner.wrapper.webView != null)
        {
            ViewGroup.LayoutParams localLayoutParams = owner.wrapper.webView.getLayoutParams();
            localLayoutParams.height = -2;
            owner.wrapper.webView.setLayoutParams(localLayoutParams);
            owner.wrapper.webView.requestLayout();
        }
    }
}
