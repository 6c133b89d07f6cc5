/*
 * The bridge object that page scripts call as Android. WebView calls its methods on a bridge
 * thread, not the UI thread. Each method therefore posts a Runnable to a Handler created with the
 * wrapper, and that Runnable touches the views.
 */
package com.android.email.view;

import android.os.Handler;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;

public class RigidWebViewWrapper$WebAppInterface
{
    final RigidWebViewWrapper wrapper;
    final Handler handler;

    public RigidWebViewWrapper$WebAppInterface(RigidWebViewWrapper webVW)
    {
        this.wrapper = webVW;
        this.handler = new Handler();
    }

    @JavascriptInterface
    public void onImageTagWithoutHeight()
    {
        this.handler.post(new RigidWebViewWrapper$WebAppInterface$2(this));
    }

    @JavascriptInterface
    public void onNotLoadedImageClicked()
    {
        this.handler.post(new RigidWebViewWrapper$WebAppInterface$3(this));
    }

    @JavascriptInterface
    public void setWebViewHeight(String webVh, final boolean absoluteHeight)
    {
        // The page passes a CSS pixel value as text. It is cut to an int and converted from dp to
        // device pixels, so 412.7 at density 2.0 gives 824.
        final int heightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)Float.parseFloat(webVh), this.wrapper.getResources().getDisplayMetrics());

        // A zero height is measured again up to ten times after each loadDummyData; after that,
        // zero is applied.
        if (heightPx == 0 && this.wrapper.zeroHeightRetries++ < 10)
        {
            this.handler.post(new RigidWebViewWrapper$WebAppInterface$1(this, absoluteHeight));
        }
        else
        {
            this.handler.post(new RigidWebViewWrapper$WebAppInterface$SettingWebViewHeight(this, heightPx, absoluteHeight));
        }
    }
}
