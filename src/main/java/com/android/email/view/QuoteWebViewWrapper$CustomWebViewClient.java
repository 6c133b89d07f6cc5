/*
 * Drives the two-stage load of QuoteWebViewWrapper each time a page finishes. The first stage is
 * the tall placeholder page at the dummy base URL: it is reloaded while it reports no content
 * height, and once it is accepted pageLoaded is set, which lets LoadEmailData load the real email.
 * When the real page at the page base URL then finishes, a script measures its content and reports
 * the height back through the Android bridge.
 */
package com.android.email.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.email.utils.ThemeUtils;

import java.lang.ref.WeakReference;

class QuoteWebViewWrapper$CustomWebViewClient extends WebViewClient
{

    private WeakReference wrapperRef;
    public QuoteWebViewWrapper$CustomWebViewClient(QuoteWebViewWrapper wrapper)
    {
        wrapperRef = new WeakReference(wrapper);
    }


        @Override
        public void onPageFinished(WebView view, String url)
        {
        if ("com.android.email.utils.darkTheme".equals(ThemeUtils.currentTheme)) {
            view.loadUrl(ThemeUtils.getHighlightCss());
        }

        super.onPageFinished(view, url);
        if(!url.equals("about:blank"))
            {
                QuoteWebViewWrapper  wrapper = (QuoteWebViewWrapper)this.wrapperRef.get();
                if((null != wrapper ) && (null != wrapper.webView))
                {
                    // loadRetries++ < 10 allows at most 10 placeholder reloads per wrapper; after
                    // that the placeholder is accepted even at zero height.
                    if(wrapper.webView.getContentHeight() == 0 && !wrapper.pageLoaded && url.equals("pim-email://dummy.email.example") && wrapper.loadRetries++ < 10)
                    {
                        wrapper.webView.loadDataWithBaseURL("pim-email://dummy.email.example", "<html><head></head><body><div style=\"width:300px;height:2000px;border:3px #FFFFFF;\"></div></body></html>", "text/html", "utf-8", "");
                    } else
                    if(!wrapper.pageLoaded)
                    {
                        wrapper.pageLoaded = true;
                    } else
                    if(url.equals("pim-email://page.email.example"))
                    {
                        wrapper.webView.loadUrl("javascript:var p=document.createElement(\"p\");document.body.appendChild(p);");
                        wrapper.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, true);");

                    }
                }
            }
    }

}
