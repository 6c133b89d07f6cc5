package com.android.email.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.email.utils.ThemeUtils;

import java.lang.ref.WeakReference;

class RigidWebViewWrapper$CustomWebViewClient extends WebViewClient
{
    private WeakReference wrapperRef;

    public RigidWebViewWrapper$CustomWebViewClient(RigidWebViewWrapper paramwebViewUtil)
    {
        this.wrapperRef = new WeakReference(paramwebViewUtil);
    }

    @Override
    public void onPageFinished(final WebView paramWebView, String paramString)
    {
        if ("com.android.email.utils.darkTheme".equals(ThemeUtils.currentTheme))
            paramWebView.loadUrl(ThemeUtils.getHighlightCss());
        super.onPageFinished(paramWebView, paramString);
        RigidWebViewWrapper localwebViewUtil = (RigidWebViewWrapper)this.wrapperRef.get();

        if ((localwebViewUtil == null) || (localwebViewUtil.webView == null));
        else if (paramString.equals("about:blank"))
        {
            localwebViewUtil.pendingDummyLoads = 0;
            localwebViewUtil.webView.setDummyLoadCount(0);
        }
        else if ((localwebViewUtil.pendingDummyLoads > 0) && paramString.equals("asus-pim-email://dummy.email.teltario.com"))
        {
            synchronized (RigidWebViewWrapper.dummyLoadLock)
            {
                localwebViewUtil.pendingDummyLoads -= 1;
                localwebViewUtil.webView.setDummyLoadCount(localwebViewUtil.pendingDummyLoads);
            }

            if ((localwebViewUtil.webView.getContentHeight() == 0) && (localwebViewUtil.dummyLoadRetries++ < 10))
                localwebViewUtil.loadDummyPage();
        }
        else if (paramString.equals("asus-pim-email://page.email.teltario.com"))
        {
            if (!localwebViewUtil.hasQuotedHistory)
            {
                localwebViewUtil.webView.loadUrl("javascript:var p=document.createElement(\"p\");document.body.appendChild(p);");
            }

            localwebViewUtil.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, true);");

            if (localwebViewUtil.quotedTextListener != null)
                localwebViewUtil.quotedTextListener.onQuotedTextChanged(localwebViewUtil.hasQuotedHistory);
            localwebViewUtil.injectImageClickHandler(paramWebView);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
    {
        RigidWebViewWrapper webViewUtil = (RigidWebViewWrapper)this.wrapperRef.get();

        if ((webViewUtil != null) && (webViewUtil.pageFinishedCallback != null))
            return webViewUtil.pageFinishedCallback.onOverrideUrl(paramString);
        else
           return super.shouldOverrideUrlLoading(paramWebView, paramString);
    }
}
