/*
 * Runs the height script again after a measurement came out zero, passing the same bContentLoad
 * flag back so the new result is scaled the same way. The script takes, over every element except
 * BODY and HTML, the largest offsetTop + offsetHeight - scrollTop + clientTop and sends it to
 * Android.setWebViewHeight.
 */
package com.android.email.view;

class QuoteWebViewWrapper$WebAppInterface$1
    implements Runnable
{

        final QuoteWebViewWrapper$WebAppInterface owner;

    final boolean bContentLoad;

QuoteWebViewWrapper$WebAppInterface$1(final QuoteWebViewWrapper$WebAppInterface owner,
    final boolean bContentLoad)
{
    super();
    this.owner = owner;
    this.bContentLoad = bContentLoad;
}


        @Override
        public void run()
        {
            // Does nothing once the wrapper's web view has been cleared.
            if(null == owner.wrapper.webView)
            {
                return;
            }
            if(bContentLoad)
            {
                owner.wrapper.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, true);");
            } else
            {
                owner.wrapper.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, false);");
            }
    }

}
