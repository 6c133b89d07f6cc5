/*
 * JavaScript bridge exposed to the page as Android. Its methods are called off the UI thread, so
 * each posts its work to uiHandler, which is bound to the looper of the thread that built it.
 */
package com.android.email.view;

import android.os.Handler;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;

public class QuoteWebViewWrapper$WebAppInterface
{

        final QuoteWebViewWrapper wrapper;
        final Handler uiHandler;

    public QuoteWebViewWrapper$WebAppInterface(QuoteWebViewWrapper wrapper)
    {
        this.wrapper = wrapper;
        uiHandler = new Handler();
    }

    @JavascriptInterface
    public void setWebViewHeight(String height, boolean bContentLoad)
    {
        // The integer part of the reported number is taken as dp and converted to pixels, e.g.
        // "120.7" at density 2.0 gives 240; a non-numeric string makes parseFloat throw.
        int i = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)Float.parseFloat(height), this.wrapper.getResources().getDisplayMetrics());
        // Zero heights are measured again up to 10 times per loadEmail, after which a zero is
        // applied.
        if(i == 0 && this.wrapper.zeroHeightRetries++ < 10)
        {
            this.uiHandler.post(new QuoteWebViewWrapper$WebAppInterface$1(this, bContentLoad));
            return;
        } else
        {
            this.uiHandler.post(new QuoteWebViewWrapper$WebAppInterface$SettingWebViewHeight(this, i, bContentLoad));
            return;
        }
    }

    @JavascriptInterface
    public void onImageTagWithoutHeight()
    {
        this.uiHandler.post(new QuoteWebViewWrapper$WebAppInterface$2(this));
    }
}
