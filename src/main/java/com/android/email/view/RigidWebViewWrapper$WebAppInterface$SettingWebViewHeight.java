package com.android.email.view;

import android.view.ViewGroup;

public class RigidWebViewWrapper$WebAppInterface$SettingWebViewHeight
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;
    private int height;

    private boolean absoluteHeight;

    public RigidWebViewWrapper$WebAppInterface$SettingWebViewHeight(RigidWebViewWrapper$WebAppInterface paramWebAppInterface, int paramInt, boolean paramBoolean)
    {
        this.owner = paramWebAppInterface;
        this.height = paramInt;
        this.absoluteHeight = paramBoolean;
    }


    @Override
    public void run()
    {
        if (owner.wrapper.webView != null)
        {
            float cScale = owner.wrapper.webView.getScale();
            float pScale = owner.wrapper.webView.getDefaultScale();
            int i = this.height;

            if (!this.absoluteHeight)
               i = (int)(cScale / pScale * this.height);
            this.height = i;

            ViewGroup.LayoutParams localLayoutParams = owner.wrapper.webView.getLayoutParams();
            if (i != localLayoutParams.height)
            {
                localLayoutParams.height = i;
                owner.wrapper.webView.setLayoutParams(localLayoutParams);
                owner.wrapper.webView.setViewHeight(i);
                owner.wrapper.webView.requestLayout();
                owner.wrapper.webView.invalidate();
            }

            owner.handler.postDelayed(new RigidWebViewWrapper$WebAppInterface$DelayShowingMessageCallBack(owner, this.absoluteHeight), 33L);
        }
    }
}
