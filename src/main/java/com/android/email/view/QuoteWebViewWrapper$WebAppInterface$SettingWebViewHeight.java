/*
 * Applies a measured pixel height to the wrapper's web view on the UI thread, changing layout only
 * when the height differs from the current one.
 */
package com.android.email.view;

import android.view.ViewGroup;

public class QuoteWebViewWrapper$WebAppInterface$SettingWebViewHeight
    implements Runnable
{

        final QuoteWebViewWrapper$WebAppInterface owner;
        private int height;
        private boolean bContentLoad;

    public QuoteWebViewWrapper$WebAppInterface$SettingWebViewHeight(final QuoteWebViewWrapper$WebAppInterface owner, final int height,
        final boolean bContentLoad)
    {
        this.owner = owner;
        this.height = height;
        this.bContentLoad = bContentLoad;
    }


        @Override
        public void run()
        {
            if(null == owner.wrapper.webView)
            {
                return;
            }
            float realScale = owner.wrapper.webView.getScale();
            float loadedSenselessScale = owner.wrapper.webView.getDefaultScale();
            // a height measured during content load is used unscaled
            if(!bContentLoad)
            {
                // Heights measured after load are corrected by the zoom ratio; e.g. a scale of 2.0
                // against a default of 1.0 turns 500 into 1000, the int cast truncating any
                // fraction.
                height = (int)(realScale / loadedSenselessScale * height);
            }
            ViewGroup.LayoutParams newLayoutParams = owner.wrapper.webView.getLayoutParams();
            // An unchanged height skips the relayout, so repeated measurements are cheap; a new
            // one updates both the layout params and the view's own height.
            if(height != newLayoutParams.height)
            {
                newLayoutParams.height = height;
                owner.wrapper.webView.setLayoutParams(newLayoutParams);
                owner.wrapper.webView.setViewHeight(height);
                owner.wrapper.webView.requestLayout();
                owner.wrapper.webView.invalidate();
            }
    }

}
