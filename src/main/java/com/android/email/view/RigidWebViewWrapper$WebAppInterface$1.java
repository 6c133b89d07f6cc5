/*
 * Runs the page height script again on the UI thread after a measurement came out zero. It passes
 * on the same absolute flag, so the next setWebViewHeight call treats the result the same way.
 * Each run can lead back here until the wrapper's zeroHeightRetries reaches ten.
 */
package com.android.email.view;

class RigidWebViewWrapper$WebAppInterface$1
    implements Runnable
{
    final RigidWebViewWrapper$WebAppInterface owner;
    final boolean scrollAdjust;

    RigidWebViewWrapper$WebAppInterface$1(RigidWebViewWrapper$WebAppInterface owner, boolean absolute)
    {
        this.owner = owner;
        scrollAdjust = absolute;
    }

    @Override
    public void run()
    {
        // Without a web view nothing is measured, which also ends the retry loop.
        if (owner.wrapper.webView != null)
        {
            if (this.scrollAdjust)
            {
                owner.wrapper.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, true);");
            }
            else
            {
                owner.wrapper.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, false);");
            }
        }
    }
}
