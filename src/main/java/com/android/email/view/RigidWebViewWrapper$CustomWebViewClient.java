/*
 * Handles page loads in the wrapper's web view and holds the wrapper only through a weak
 * reference. When a dummy page finishes, the wrapper's pending-dummy count goes down;
 * LoadEmailData polls that count. When the message page finishes, it is measured in absolute mode,
 * the quoted-history state is reported and image click handlers are attached. URL overrides go to
 * the wrapper's page callback.
 */
package com.android.email.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.email.utils.ThemeUtils;

import java.lang.ref.WeakReference;

class RigidWebViewWrapper$CustomWebViewClient extends WebViewClient
{
    private WeakReference wrapperRef;

    public RigidWebViewWrapper$CustomWebViewClient(RigidWebViewWrapper wrapper)
    {
        this.wrapperRef = new WeakReference(wrapper);
    }

    @Override
    public void onPageFinished(final WebView view, String url)
    {
        // In the dark theme, the highlight CSS from ThemeUtils is loaded into the page as a URL
        // before any other handling.
        if ("com.android.email.utils.darkTheme".equals(ThemeUtils.currentTheme))
            view.loadUrl(ThemeUtils.getHighlightCss());
        super.onPageFinished(view, url);
        RigidWebViewWrapper wrapper = (RigidWebViewWrapper)this.wrapperRef.get();

        // If the wrapper has been collected or has no web view, handling stops here.
        if ((wrapper == null) || (wrapper.webView == null));
        else if (url.equals("about:blank"))
        {
            wrapper.pendingDummyLoads = 0;
            wrapper.webView.setDummyLoadCount(0);
        }
        else if ((wrapper.pendingDummyLoads > 0) && url.equals("asus-pim-email://dummy.email.teltario.com"))
        {
            synchronized (RigidWebViewWrapper.dummyLoadLock)
            {
                wrapper.pendingDummyLoads -= 1;
                wrapper.webView.setDummyLoadCount(wrapper.pendingDummyLoads);
            }

            // A dummy page with zero content height is loaded again. The post-increment lets
            // retries 0 to 9 through, so there are at most ten reloads until loadDummyData resets
            // the counter.
            if ((wrapper.webView.getContentHeight() == 0) && (wrapper.dummyLoadRetries++ < 10))
                wrapper.loadDummyPage();
        }
        else if (url.equals("asus-pim-email://page.email.teltario.com"))
        {
            if (!wrapper.hasQuotedHistory)
            {
                // Without quoted history, an empty paragraph is added to the end of the body
                // before the height is measured.
                wrapper.webView.loadUrl("javascript:var p=document.createElement(\"p\");document.body.appendChild(p);");
            }

            wrapper.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, true);");

            if (wrapper.quotedTextListener != null)
                wrapper.quotedTextListener.onQuotedTextChanged(wrapper.hasQuotedHistory);
            wrapper.injectImageClickHandler(view);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        RigidWebViewWrapper wrapper = (RigidWebViewWrapper)this.wrapperRef.get();

        if ((wrapper != null) && (wrapper.pageFinishedCallback != null))
            return wrapper.pageFinishedCallback.onOverrideUrl(url);
        else
           return super.shouldOverrideUrlLoading(view, url);
    }
}
