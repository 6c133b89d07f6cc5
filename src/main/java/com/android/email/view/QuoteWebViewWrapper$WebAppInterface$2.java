/*
 * Posted when the page reports an image tag without a height: sets the web view's layout height to
 * -2, WRAP_CONTENT, and requests layout, so the view sizes to its content rather than keeping a
 * fixed measured height.
 */
package com.android.email.view;

import android.view.ViewGroup;

class QuoteWebViewWrapper$WebAppInterface$2
    implements Runnable
{

        final QuoteWebViewWrapper$WebAppInterface owner;

QuoteWebViewWrapper$WebAppInterface$2(final QuoteWebViewWrapper$WebAppInterface owner)
{
    super();
    this.owner = owner;
}


        @Override
        public void run()
        {
            if(null == owner.wrapper.webView)
            {
                return;
            }
            ViewGroup.LayoutParams newLayoutParams = owner.wrapper.webView.getLayoutParams();
            newLayoutParams.height = -2;
            owner.wrapper.webView.setLayoutParams(newLayoutParams);
            owner.wrapper.webView.requestLayout();
    }

}
