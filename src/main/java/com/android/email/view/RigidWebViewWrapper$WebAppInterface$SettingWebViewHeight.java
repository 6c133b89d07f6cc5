/*
 * Applies a measured page height to the web view's layout on the UI thread. It then schedules
 * DelayShowingMessageCallBack 33 ms later, whether or not the height changed.
 */
package com.android.email.view;

import android.view.ViewGroup;

public class RigidWebViewWrapper$WebAppInterface$SettingWebViewHeight
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;
    private int height;

    private boolean absoluteHeight;

    public RigidWebViewWrapper$WebAppInterface$SettingWebViewHeight(RigidWebViewWrapper$WebAppInterface webAppInterface, int requestedHeight, boolean absolute)
    {
        this.owner = webAppInterface;
        this.height = requestedHeight;
        this.absoluteHeight = absolute;
    }


    @Override
    public void run()
    {
        if (owner.wrapper.webView != null)
        {
            float cScale = owner.wrapper.webView.getScale();
            float pScale = owner.wrapper.webView.getDefaultScale();
            int newHeight = this.height;

            // A relative height is scaled by current zoom over default zoom: 800 at scale 3.0 with
            // default 2.0 becomes 1200. An absolute height is used as given.
            if (!this.absoluteHeight)
               newHeight = (int)(cScale / pScale * this.height);
            this.height = newHeight;

            ViewGroup.LayoutParams layoutParams = owner.wrapper.webView.getLayoutParams();
            // The layout is only touched when the height differs, so repeated equal measurements
            // cause no relayout.
            if (newHeight != layoutParams.height)
            {
                layoutParams.height = newHeight;
                owner.wrapper.webView.setLayoutParams(layoutParams);
                owner.wrapper.webView.setViewHeight(newHeight);
                owner.wrapper.webView.requestLayout();
                owner.wrapper.webView.invalidate();
            }

            owner.handler.postDelayed(new RigidWebViewWrapper$WebAppInterface$DelayShowingMessageCallBack(owner, this.absoluteHeight), 33L);
        }
    }
}
