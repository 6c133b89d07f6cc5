/*
 * A vertical layout holding one RigidWebView that shows an email's HTML at the height of its
 * content. loadEmail first shows a tall placeholder page, then LoadEmailData waits for
 * CustomWebViewClient to mark that page loaded before loading the email itself; scripts report the
 * content height through the Android bridge, and SettingWebViewHeight resizes the view.
 * setupWebView has to run before loadEmail, since only its client sets pageLoaded and
 * LoadEmailData polls until then. The first touch also triggers one measurement.
 */
package com.android.email.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.android.email.R;
import com.android.email.utils.ThemeUtils;

@SuppressLint("SetJavaScriptEnabled")
public class QuoteWebViewWrapper extends LinearLayout {

    public RigidWebView webView;
    /**
     * The email HTML after the viewport meta tag has been inserted; read by LoadEmailData.
     */
    String htmlContent;
    /**
     * Whether the first-touch measurement has run since the last loadEmail.
     */
    private boolean heightAdjusted = false;
    /**
     * Placeholder reloads made so far by CustomWebViewClient, capped at 10.
     */
    int loadRetries = 0;
    /** Measurements of the quote that came out zero, asked again up to 10 times. */
    int zeroHeightRetries = 0;
    /**
     * Set by CustomWebViewClient once the placeholder page finishes; LoadEmailData waits on it.
     */
    boolean pageLoaded = false;

    public QuoteWebViewWrapper(Context c, AttributeSet attrs) {
        super(c, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutInflater mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.quote_webview_wrapper, this, true);
        RigidWebView view = new RigidWebView(c);
        // Starts at zero height; the bridge sets the real height after measuring.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        view.setLayoutParams(webParams);
        view.getSettings().setJavaScriptEnabled(true);
        // This name must match the Android object that the injected scripts call.
        view.addJavascriptInterface(new QuoteWebViewWrapper$WebAppInterface(this), "Android");
        this.addView(view);
        this.webView = view;
        view.setFocusableInTouchMode(false);
    }

    public void loadEmail(String content) {
        htmlContent = content;
        heightAdjusted = false;
        zeroHeightRetries = 0;
        webView.resetView();
        // Replaces the first head tag, matched case-insensitively with any attributes, by one
        // carrying a viewport meta tag with id viewport, which the first touch later edits; the
        // tag's own attributes are dropped, and HTML with no head tag is left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            htmlContent = htmlContent.replaceFirst("(?i)<head(\\s[^>]*)?>", "<head><meta id='viewport' name='viewport' content='initial-scale=1.0, maximum-scale=1.0'>");
        } else {
            htmlContent = htmlContent.replaceFirst("(?i)<head(\\s[^>]*)?>", "<head><meta id='viewport' name='viewport' content='width=device-width, user-scalable=yes, initial-scale=1.0, maximum-scale=3.00, minimum-scale=0.25'>");
        }
        webView.loadDataWithBaseURL("pim-email://dummy.email.example", "<html><head></head><body><div style=\"width:300px;height:2000px;border:3px #FFFFFF;\"></div></body></html>", "text/html", "utf-8", "");

        this.postDelayed(new QuoteWebViewWrapper$LoadEmailData(this), 10);
    }


    public void setupWebView(boolean bPrint) {
        WebSettings webSettings = webView.getSettings();
        // Printing keeps zoom support but hides the on-screen controls.
        webSettings.setDisplayZoomControls(!bPrint);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setUseWideViewPort(true);
        }
        // Installs the client that sets pageLoaded and starts measurement when pages finish.
        webView.setWebViewClient(new QuoteWebViewWrapper$CustomWebViewClient(this));

        webView.setBackgroundColor(ThemeUtils.getBackgroundColor());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once per loaded email, the first touch measures the content without the content-load
        // flag, so the result is scaled by the current zoom, and on newer releases the viewport's
        // maximum-scale is raised to 3.0.
        if(!this.heightAdjusted) {
            if(null != this.webView) {
                this.webView.loadUrl("javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, false);");
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    this.webView.loadUrl("javascript: var viewport = document.getElementById('viewport');viewport.setAttribute('content','initial-scale=1.0, maximum-scale=3.0');");
                }
            }
            this.heightAdjusted = true;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
