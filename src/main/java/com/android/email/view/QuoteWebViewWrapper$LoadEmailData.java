/*
 * Waits for pageLoaded by re-posting itself on the wrapper every 10 ms, then loads the email HTML
 * under the page base URL, whose finish starts height measurement. Once the wrapper has been
 * collected, the polling stops.
 */
package com.android.email.view;

import java.lang.ref.WeakReference;

class QuoteWebViewWrapper$LoadEmailData
    implements Runnable
{

    private WeakReference wrapperRef;
    public QuoteWebViewWrapper$LoadEmailData(QuoteWebViewWrapper wrapper)
    {
        this.wrapperRef = new WeakReference(wrapper);
    }


        @Override
        public void run()
        {
            QuoteWebViewWrapper wrapper = (QuoteWebViewWrapper)this.wrapperRef.get();
            if(null == wrapper)return;
            if(wrapper.pageLoaded)
            {
                if(null != wrapper.webView)
                    wrapper.webView.loadDataWithBaseURL("pim-email://page.email.example", wrapper.htmlContent, "text/html", "utf-8", "");
            } else
            {
                wrapper.postDelayed(this, 10L);
            }
    }

}
