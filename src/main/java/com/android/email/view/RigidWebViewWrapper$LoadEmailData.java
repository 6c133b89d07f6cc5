/*
 * Loads the wrapper's processed HTML under the message base URL once no dummy page is pending, and
 * checks again every 10 ms until then.
 */
package com.android.email.view;

import java.lang.ref.WeakReference;

class RigidWebViewWrapper$LoadEmailData
    implements Runnable
{
    private WeakReference wrapperRef;

    public RigidWebViewWrapper$LoadEmailData(RigidWebViewWrapper wrapper)
    {
        this.wrapperRef = new WeakReference(wrapper);
    }

    @Override
    public void run()
    {
        RigidWebViewWrapper wrapper = (RigidWebViewWrapper)wrapperRef.get();
        if (wrapper != null)
        {
            if (wrapper.pendingDummyLoads == 0)
            {
                // If the count is zero but there is no web view, nothing loads and the polling
                // ends.
                if (wrapper.webView != null)
                    wrapper.webView.loadDataWithBaseURL("asus-pim-email://page.email.teltario.com", wrapper.rawHtml, "text/html", "utf-8", "");
            }
            else
            {
                wrapper.postDelayed(this, 10L);
            }
        }
    }
}
