package com.android.email.view;

import java.lang.ref.WeakReference;

class RigidWebViewWrapper$LoadEmailData
    implements Runnable
{
    private WeakReference wrapperRef;

    public RigidWebViewWrapper$LoadEmailData(RigidWebViewWrapper paramwebViewUtil)
    {
        this.wrapperRef = new WeakReference(paramwebViewUtil);
    }

    @Override
    public void run()
    {
        RigidWebViewWrapper localwebViewUtil = (RigidWebViewWrapper)wrapperRef.get();
        if (localwebViewUtil != null)
        {
            if (localwebViewUtil.pendingDummyLoads == 0)
            {
                if (localwebViewUtil.webView != null)
                    localwebViewUtil.webView.loadDataWithBaseURL("asus-pim-email://page.email.teltario.com", localwebViewUtil.rawHtml, "text/html", "utf-8", "");
            }
            else
            {
                localwebViewUtil.postDelayed(this, 10L);
            }
        }
    }
}
