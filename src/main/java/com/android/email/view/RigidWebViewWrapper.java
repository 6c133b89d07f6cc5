package com.android.email.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.android.email.Email;
import com.android.email.R;
import com.android.email.utils.BodyTextFontSize;
import com.android.email.utils.EmailLog;
import com.android.email.utils.ThemeUtils;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.teltario.analytics.GATracker;
import com.teltario.analytics.TrackerManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class RigidWebViewWrapper
    extends LinearLayout
{
    private static final String LOG_TAG = RigidWebViewWrapper.class.getName();

    public RigidWebView webView;

    private Matcher matcher;

    private String[] quotePatterns;
    private final int showDelay = 33;

    private boolean heightScriptInjected = false;
    private long processStartTime;

    boolean convertedFromRtf;
    String rawHtml;
    boolean contentShown;

    RigidWebViewWrapper$IQuotedText quotedTextListener = null;
    String historyHtml;
    boolean hasQuotedHistory = false;

    int pendingDummyLoads = 0;
    int dummyLoadRetries;
    static Object dummyLoadLock = new Object();
    RigidWebViewWrapper$IPageFinishedCallback pageFinishedCallback;
    private final int initialHeight = 0;
    private final int fullZoom = 100;
    private RigidWebViewWrapper$ReplaceImageTaskHandler imageHandler =
        new RigidWebViewWrapper$ReplaceImageTaskHandler(this);



    public RigidWebViewWrapper(Context paramContext,
                               AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);

        setOrientation(1);
        setGravity(1);

        ((LayoutInflater)paramContext.getSystemService("layout_inflater")).inflate(R.layout.asus_webview_wrapper, this, true);
        this.webView = new RigidWebView(paramContext);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, initialHeight);
        webView.setLayoutParams(localLayoutParams);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setBlockNetworkLoads(true);
        webView.addJavascriptInterface(new RigidWebViewWrapper$WebAppInterface(this), "Android");
        addView(webView);
        webView.setFocusableInTouchMode(false);
        webView.setDummyLoadCount(0);

        // Markers where the quoted history of a reply begins
        final String[] codes =
            {
                "<div>(\\s*)<div style=(\"|')border( {0,1}):( {0,1})none;( {0,1})border-top( {0,1}):( {0,1})solid(\n*.*?)>",
                "-{3,}( *)Original.*( *)-{3,}",
                "_{35,}<br>",
                "<hr[^>]*>(.*)</div><p class( *)=( *)MsoNormal>"
            };

        quotePatterns = codes;
    }

    private int findContentEnd(String paramString)
    {
        int j = 0;
        int k = 0;

        int i;
        String str;

        String[] arrayOfString;

        matcher = Pattern.compile("<body", 2).matcher(paramString);

        if (matcher.find())
        {
            i = matcher.start();
            str = paramString.substring(i);
            k = str.length();
            arrayOfString = quotePatterns;
            int codes = arrayOfString.length;

            int ccnt = 0;
            while (ccnt < codes)
            {
                matcher = Pattern.compile(arrayOfString[ccnt]).matcher(str);

                if (matcher.find())
                {
                    j = matcher.start();

                    if (j < k)
                    {
                        k = j;
                        str = str.substring(0, k);
                    }
                }

                ++ccnt;
            }
        }
        else
        {
            i = 0;
            k = paramString.length();
        }

        return i + k;
    }

    private void logHtmlElement(String paramString)
    {
        if (Email.DEBUG)
        {
            if ((paramString == null) || (paramString.isEmpty()))
            {
                EmailLog.w(LOG_TAG,"No element specified for debugging");
            }
            else
            {
                paramString = paramString.toLowerCase();

                if ((rawHtml == null) || (rawHtml.isEmpty()))
                {
                    EmailLog.w(LOG_TAG, "Raw data is null or empty");
                }
                else
                {
                    String str1 = rawHtml.toLowerCase();

                    int i = str1.indexOf("<" + paramString);
                    if (i < 0)
                    {
                        EmailLog.w(LOG_TAG, "Raw data does not contain HTML Element " + paramString);
                    }
                    else
                    {
                        EmailLog.d(LOG_TAG, "Printing Element " + paramString + ":");

                        String str2 = "/" + paramString + ">";

                        int j = str1.indexOf(str2, i);
                        int k = rawHtml.length();

                        if (j < 0)
                        {
                            str2 = "/>";
                            j = str1.indexOf("/>", i);
                            if (j < 0)
                            {
                                int lastIndex = i + 100;
                                EmailLog.w(LOG_TAG,"(could not find closing tag of HTML Element " + paramString + "; printing the first 100 characters)");
                                EmailLog.d(LOG_TAG, this.rawHtml.substring(i, k >= lastIndex ? i + 100 : k));
                                return;
                            }
                        }

                        j += str2.length();
                        EmailLog.d(LOG_TAG, rawHtml.substring(i, k >= j ? j : k));
                    }
                }
            }
        }
    }

    void injectImageClickHandler(WebView paramWebView)
    {
        paramWebView.loadUrl("javascript:var images = document.getElementsByTagName('img');for(var i = 0; i < images.length; i++) {images[i].onclick = function() {Android.onNotLoadedImageClicked();}}");
    }


    final void loadDummyPage()
    {
        synchronized (dummyLoadLock)
        {
            ++pendingDummyLoads;

            if (webView != null)
                webView.setDummyLoadCount(pendingDummyLoads);
        }

        if (webView != null)
            webView.loadDataWithBaseURL("asus-pim-email://dummy.email.teltario.com", "<html><head></head><body><div style=\"width:300px;height:2000px;border:3px #FFFFFF;\"></div></body></html>", "text/html", "utf-8", "");
    }

    private void processHtml()
    {
        int i = 0;
        int j = 0;
        int k = 0;
        processStartTime = SystemClock.uptimeMillis();

        if (rawHtml.length() <= 10)
        {
            hasQuotedHistory = false;
        }
        else if (rawHtml.substring(0, 10).toLowerCase().startsWith("<html"))
        {
            i = rawHtml.length();

            if (rawHtml.length() < 16384)
            {
                j = rawHtml.length();
                k = findContentEnd(rawHtml);
            }
            else
            {
                j = 16384;
                k = findContentEnd(rawHtml.substring(0, 16384));
            }

            if (k < j)
            {
                hasQuotedHistory = true;
                StringBuilder localStringBuilder = new StringBuilder(rawHtml);
                historyHtml = localStringBuilder.substring(k, i);
                localStringBuilder.replace(k, i, "<div id=\"asusmail_container\" style=\"text-align:left\"></div><script type=\"text/javascript\">function displayHistory(history){document.getElementById(\"asusmail_container\").innerHTML = history;}</script>");
                localStringBuilder.trimToSize();
                rawHtml = localStringBuilder.toString();
            }
            else
            {
                hasQuotedHistory = false;
            }
        }

        if (getContext() != null)
            TrackerManager.trackEvent(GATracker.TrackerName.User_, getContext(), "MessageViewFragment", SystemClock.uptimeMillis() - processStartTime, "ProcessHTML", null);
    }

    private void insertHtmlContent(String paramString1, String paramString2)
    {
        if ((paramString2 == null) || (paramString2.isEmpty()))
        {
            EmailLog.w(LOG_TAG, "insertHtmlContent() called with nothing to insert");
        }
        else if ((paramString1 == null) || (paramString1.isEmpty()))
        {
            EmailLog.w(LOG_TAG, "No element specified for inserting: " + paramString2);
        }
        else if ((rawHtml == null) || (rawHtml.isEmpty()))
        {
            EmailLog.w(LOG_TAG, "Raw data is null or empty; abort insertion");
        }
        else
        {
            paramString1 = paramString1.toLowerCase();
            String str = rawHtml.toLowerCase();

            int i = str.indexOf("<" + paramString1);
            if (i < 0)
            {
                EmailLog.w(LOG_TAG, "Raw data does not contain HTML Element " + paramString1);
            }
            else
            {
                int j = str.indexOf('>', i);
                if (j < 0)
                {
                    EmailLog.e(LOG_TAG, "The tag of HTML Element " + paramString1 + " seemed to be corrupted; abort insertion");
                }
                else
                {
                    // Check if current element is self-closing
                    if (str.charAt(j - 1) == '/')
                    {
                        rawHtml = (rawHtml.substring(0, j - 1) + ">" + paramString2 + "</" + paramString1 + ">" + rawHtml.substring(j + 1, rawHtml.length()));
                    }
                    else
                    {
                        rawHtml = (rawHtml.substring(0, j + 1) + paramString2 + rawHtml.substring(j + 1, rawHtml.length()));
                    }
                }
            }
        }
    }

    public void loadRawData(long paramLong, String html, Boolean skipProcessing)
    {
        this.webView.setMessageId(paramLong);
        this.webView.setContentLength(html.length());
        int i;

        this.rawHtml = html.replace("</body>", "<p></p></body>");
        this.rawHtml = this.rawHtml.replace("</BODY>", "<p></p></BODY>");

        i = this.rawHtml.length() < 500 ? this.rawHtml.length() : 500;

        if (this.rawHtml.substring(0, i).contains("<!-- converted from rtf -->"))
            this.convertedFromRtf = true;
        else
           this.convertedFromRtf = false;

        this.heightScriptInjected = false;
        this.hasQuotedHistory = false;
        this.historyHtml = null;

        webView.resetView();

        if (Build.VERSION.SDK_INT > 18)
        {
            String sizeSetting = "<meta id='viewport' name='viewport' content='initial-scale=1.0, maximum-scale=1.0'>";
            this.insertHtmlContent("head", sizeSetting);
            this.logHtmlElement("head");
        }
        else
        {
            String sizeSetting = "<meta id='viewport' name='viewport' content='width=device-width, user-scalable=yes, initial-scale=1.0, maximum-scale=3.00, minimum-scale=0.25'>";
            this.insertHtmlContent("head", sizeSetting);
            this.logHtmlElement("head");
        }

        if (this.pendingDummyLoads > 0)
            EmailLog.w(RigidWebViewWrapper.class.getName(), "Initial dummy load not yet complete;skipping dummy load in loadRawData()");
        else
           this.loadDummyPage();

        if (!skipProcessing)
            this.processHtml();

        postDelayed(new RigidWebViewWrapper$LoadEmailData(this), 10L);
    }

    public void setQuotedTextListener(RigidWebViewWrapper$IQuotedText paramIQuotedText)
    {
        quotedTextListener = paramIQuotedText;
    }

    public void configure(boolean paramBoolean, int textZoom, RigidWebViewWrapper$IPageFinishedCallback paramIPageFinishedCallback)
    {
        pageFinishedCallback = paramIPageFinishedCallback;

        WebSettings localWebSettings = webView.getSettings();
        localWebSettings.setDisplayZoomControls(paramBoolean ^ true);
        localWebSettings.setSupportZoom(true);
        localWebSettings.setBuiltInZoomControls(true);
        localWebSettings.setTextZoom(textZoom);
        // The message text takes the size picked in the general settings
        localWebSettings.setDefaultFontSize(BodyTextFontSize.getScaledFontSize(getContext(), 1));
        localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        localWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT < 19)
        {
            localWebSettings.setUseWideViewPort(true);
        }

        webView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        webView.setWebViewClient(new RigidWebViewWrapper$CustomWebViewClient(this));
    }

    public void replaceInlineImage(EmailContent$Attachment paramAttachment)
    {
        Message localMessage = new Message();
        localMessage.what = 0;
        localMessage.obj = paramAttachment;
        imageHandler.sendMessageDelayed(localMessage, 100L);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent)
    {
        if (!heightScriptInjected)
        {
            if (webView != null)
            {
                String jsString = "javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, false);";
                webView.loadUrl(jsString);

                if (Build.VERSION.SDK_INT > 18)
                {
                    jsString = "javascript: var viewport = document.getElementById('viewport');viewport.setAttribute('content','initial-scale=1.0, maximum-scale=3.0');";
                    webView.loadUrl(jsString);
                }
            }

            heightScriptInjected = true;
        }

        return super.onInterceptTouchEvent(paramMotionEvent);
    }

    public void displayQuotedHistory()
    {
        if (hasQuotedHistory)
        {
            historyHtml = historyHtml.replace("'", "&#x27;");
            historyHtml = historyHtml.replace("\\", "\\\\");
            historyHtml = historyHtml.replaceAll("\r", "\\\\r");
            historyHtml = historyHtml.replaceAll("\n", "\\\\n");
            String jsString = "javascript:displayHistory('" + historyHtml + "');";
            webView.loadUrl(jsString);
            webView.loadUrl("javascript:var m=document.getElementById(\"asusmarker\");document.body.removeChild(m);");
            jsString = "javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, false);";
            webView.loadUrl(jsString);
            injectImageClickHandler(webView);
            hasQuotedHistory = false;
        }
    }

    public void loadDummyData()
    {
        contentShown = false;
        dummyLoadRetries = 0;

        if (webView != null)
        {
            if (pendingDummyLoads > 0)
                EmailLog.w(RigidWebViewWrapper.class.getName(), "Initial dummy load not yet complete;skipping dummy load in loadDummyData()");
            else
                loadDummyPage();
        }
    }
}
