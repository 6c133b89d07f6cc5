/*
 * Shows one email body in a RigidWebView using a fixed load sequence. loadRawData prepares the
 * HTML, optionally cutting quoted history off into historyHtml, starts a tall dummy page and posts
 * LoadEmailData. LoadEmailData loads the real HTML once CustomWebViewClient has counted every
 * dummy load down. The page script then reports its height through the Android bridge; the bridge
 * sizes the view and marks the content shown, and only then are inline images swapped. configure
 * must run first, because only the client it installs counts dummy loads down; without it,
 * LoadEmailData keeps reposting itself.
 */
package com.android.email.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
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

    /**
     * Reused by findContentEnd for each pattern it tries.
     */
    private Matcher matcher;

    /**
     * Case-sensitive regexes for where quoted reply history begins; findContentEnd cuts the body
     * at the earliest match.
     */
    private String[] quotePatterns;
    private final int showDelay = 33;

    /**
     * Set when the first intercepted touch injects the relative height script; loadRawData clears
     * it, so each message gets one injection.
     */
    private boolean heightScriptInjected = false;
    private long processStartTime;

    /**
     * True when the first 500 characters contain the RTF-conversion marker.
     */
    boolean convertedFromRtf;
    String rawHtml;
    boolean contentShown;

    RigidWebViewWrapper$IQuotedText quotedTextListener = null;
    /**
     * The history that was cut off, null until processHtml finds a marker.
     */
    String historyHtml;
    /**
     * Stays true from the cut until displayQuotedHistory runs. It also decides whether
     * onPageFinished appends a paragraph.
     */
    boolean hasQuotedHistory = false;

    /**
     * Dummy pages loaded but not yet finished. loadDummyPage raises it and onPageFinished lowers
     * it, both under dummyLoadLock, and a blank page resets it.
     */
    int pendingDummyLoads = 0;
    int dummyLoadRetries;
    /** Measurements of a page that came out zero, asked again up to 10 times. */
    int zeroHeightRetries;
    /**
     * Static, so a single lock guards the counting for all wrappers.
     */
    static Object dummyLoadLock = new Object();
    RigidWebViewWrapper$IPageFinishedCallback pageFinishedCallback;
    private final int initialHeight = 0;
    private final int fullZoom = 100;
    private RigidWebViewWrapper$ReplaceImageTaskHandler imageHandler =
        new RigidWebViewWrapper$ReplaceImageTaskHandler(this);



    public RigidWebViewWrapper(Context context,
                               AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.asus_webview_wrapper, this, true);
        // The web view starts at height 0 and gets a real height only when the page script reports
        // one.
        this.webView = new RigidWebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, initialHeight));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setBlockNetworkLoads(true);
        // Exposed to page scripts under the name Android, which every injected script calls.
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

    /**
     * Returns where the kept content ends in html: the earliest quote-pattern match at or after
     * the first <body tag (found case-insensitively), or html.length() when there is no such tag
     * or no match. Each pattern only searches what earlier matches left. Example: length 1000,
     * <body at 100, a match 200 characters into the body gives 300.
     */
    private int findContentEnd(String html)
    {
        int quoteStart = 0;
        int contentLength = 0;

        int bodyStart;
        String body;

        String[] patterns;

        matcher = Pattern.compile("<body", Pattern.CASE_INSENSITIVE).matcher(html);

        if (matcher.find())
        {
            bodyStart = matcher.start();
            body = html.substring(bodyStart);
            contentLength = body.length();
            patterns = quotePatterns;
            int patternCount = patterns.length;

            int patternIndex = 0;
            while (patternIndex < patternCount)
            {
                matcher = Pattern.compile(patterns[patternIndex]).matcher(body);

                if (matcher.find())
                {
                    quoteStart = matcher.start();

                    if (quoteStart < contentLength)
                    {
                        contentLength = quoteStart;
                        body = body.substring(0, contentLength);
                    }
                }

                ++patternIndex;
            }
        }
        else
        {
            bodyStart = 0;
            contentLength = html.length();
        }

        return bodyStart + contentLength;
    }

    /**
     * Debug only. Logs rawHtml from the first tag starting with the given name, matched
     * case-insensitively, through its closing tag, or else through the next />. If neither is
     * found, it logs at most 100 characters; end indexes are clamped to the HTML length.
     */
    private void logHtmlElement(String element)
    {
        if (Email.DEBUG)
        {
            if ((element == null) || (element.isEmpty()))
            {
                EmailLog.w(LOG_TAG,"No element specified for debugging");
            }
            else
            {
                element = element.toLowerCase();

                if ((rawHtml == null) || (rawHtml.isEmpty()))
                {
                    EmailLog.w(LOG_TAG, "Raw data is null or empty");
                }
                else
                {
                    String lowerHtml = rawHtml.toLowerCase();

                    int start = lowerHtml.indexOf("<" + element);
                    if (start < 0)
                    {
                        EmailLog.w(LOG_TAG, "Raw data does not contain HTML Element " + element);
                    }
                    else
                    {
                        EmailLog.d(LOG_TAG, "Printing Element " + element + ":");

                        String closingTag = "/" + element + ">";

                        int end = lowerHtml.indexOf(closingTag, start);
                        int htmlLength = rawHtml.length();

                        if (end < 0)
                        {
                            closingTag = "/>";
                            end = lowerHtml.indexOf("/>", start);
                            if (end < 0)
                            {
                                int lastIndex = start + 100;
                                EmailLog.w(LOG_TAG,"(could not find closing tag of HTML Element " + element + "; printing the first 100 characters)");
                                EmailLog.d(LOG_TAG, this.rawHtml.substring(start, htmlLength >= lastIndex ? start + 100 : htmlLength));
                                return;
                            }
                        }

                        end += closingTag.length();
                        EmailLog.d(LOG_TAG, rawHtml.substring(start, htmlLength >= end ? end : htmlLength));
                    }
                }
            }
        }
    }

    void injectImageClickHandler(WebView view)
    {
        // Covers only the img elements present now; displayQuotedHistory calls this again after
        // adding history.
        view.loadUrl("javascript:var images = document.getElementsByTagName('img');for(var i = 0; i < images.length; i++) {images[i].onclick = function() {Android.onNotLoadedImageClicked();}}");
    }


    /**
     * Counts one more pending dummy load under the shared lock, then loads a page with a 2000 px
     * tall box under the dummy base URL, which onPageFinished recognises.
     */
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

    /**
     * Cuts quoted history off rawHtml only when it is longer than 10 characters and starts with
     * <html, case-insensitively; otherwise hasQuotedHistory is left unchanged. Only the first
     * 16384 characters are searched. Example: a 20000-character message with a marker at 5000
     * keeps 5000 characters and moves 15000 into historyHtml, behind an empty container filled
     * later by displayHistory.
     */
    private void processHtml()
    {
        int htmlLength = 0;
        int scanLength = 0;
        int contentEnd = 0;
        processStartTime = SystemClock.uptimeMillis();

        if (rawHtml.length() <= 10)
        {
            hasQuotedHistory = false;
        }
        else if (rawHtml.substring(0, 10).toLowerCase().startsWith("<html"))
        {
            htmlLength = rawHtml.length();

            if (rawHtml.length() < 16384)
            {
                scanLength = rawHtml.length();
                contentEnd = findContentEnd(rawHtml);
            }
            else
            {
                scanLength = 16384;
                contentEnd = findContentEnd(rawHtml.substring(0, 16384));
            }

            // findContentEnd returns the scanned length when nothing matched, so a smaller value
            // means a marker was found.
            if (contentEnd < scanLength)
            {
                hasQuotedHistory = true;
                StringBuilder html = new StringBuilder(rawHtml);
                historyHtml = html.substring(contentEnd, htmlLength);
                html.replace(contentEnd, htmlLength, "<div id=\"asusmail_container\" style=\"text-align:left\"></div><script type=\"text/javascript\">function displayHistory(history){document.getElementById(\"asusmail_container\").innerHTML = history;}</script>");
                html.trimToSize();
                rawHtml = html.toString();
            }
            else
            {
                hasQuotedHistory = false;
            }
        }

        if (getContext() != null)
            TrackerManager.trackEvent(GATracker.TrackerName.User_, getContext(), "MessageViewFragment", SystemClock.uptimeMillis() - processStartTime, "ProcessHTML", null);
    }

    /**
     * Inserts content right after the opening tag of the first element whose tag starts with the
     * given name. Null or empty arguments, a missing tag or a tag with no closing > only log, and
     * rawHtml stays unchanged.
     */
    private void insertHtmlContent(String element, String content)
    {
        if ((content == null) || (content.isEmpty()))
        {
            EmailLog.w(LOG_TAG, "insertHtmlContent() called with nothing to insert");
        }
        else if ((element == null) || (element.isEmpty()))
        {
            EmailLog.w(LOG_TAG, "No element specified for inserting: " + content);
        }
        else if ((rawHtml == null) || (rawHtml.isEmpty()))
        {
            EmailLog.w(LOG_TAG, "Raw data is null or empty; abort insertion");
        }
        else
        {
            element = element.toLowerCase();
            String lowerHtml = rawHtml.toLowerCase();

            int tagStart = lowerHtml.indexOf("<" + element);
            if (tagStart < 0)
            {
                EmailLog.w(LOG_TAG, "Raw data does not contain HTML Element " + element);
            }
            else
            {
                int tagEnd = lowerHtml.indexOf('>', tagStart);
                if (tagEnd < 0)
                {
                    EmailLog.e(LOG_TAG, "The tag of HTML Element " + element + " seemed to be corrupted; abort insertion");
                }
                else
                {
                    // Check if current element is self-closing
                    if (lowerHtml.charAt(tagEnd - 1) == '/')
                    {
                        // A self-closing tag is opened up: <head/> becomes <head>content</head>.
                        rawHtml = (rawHtml.substring(0, tagEnd - 1) + ">" + content + "</" + element + ">" + rawHtml.substring(tagEnd + 1, rawHtml.length()));
                    }
                    else
                    {
                        rawHtml = (rawHtml.substring(0, tagEnd + 1) + content + rawHtml.substring(tagEnd + 1, rawHtml.length()));
                    }
                }
            }
        }
    }

    /**
     * Requires non-null html and skipProcessing. The web view is given the length of the unedited
     * html. LoadEmailData is posted after processHtml has already returned, so it reads the fully
     * edited rawHtml.
     */
    public void loadRawData(long messageId, String html, Boolean skipProcessing)
    {
        this.webView.setMessageId(messageId);
        this.webView.setContentLength(html.length());
        int headLength;

        // The paragraph is added only before closing body tags written entirely in lower or upper
        // case.
        this.rawHtml = html.replace("</body>", "<p></p></body>");
        this.rawHtml = this.rawHtml.replace("</BODY>", "<p></p></BODY>");

        headLength = this.rawHtml.length() < 500 ? this.rawHtml.length() : 500;

        if (this.rawHtml.substring(0, headLength).contains("<!-- converted from rtf -->"))
            this.convertedFromRtf = true;
        else
           this.convertedFromRtf = false;

        this.heightScriptInjected = false;
        this.hasQuotedHistory = false;
        this.historyHtml = null;

        webView.resetView();

        // From KitKat on, the scale is fixed at 1.0 until the first touch raises the maximum to
        // 3.0; older versions get a zoomable viewport from 0.25 to 3.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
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

        // A dummy load still in progress is used instead; LoadEmailData waits for it either way.
        if (this.pendingDummyLoads > 0)
            EmailLog.w(RigidWebViewWrapper.class.getName(), "Initial dummy load not yet complete;skipping dummy load in loadRawData()");
        else
           this.loadDummyPage();

        if (!skipProcessing)
            this.processHtml();

        postDelayed(new RigidWebViewWrapper$LoadEmailData(this), 10L);
    }

    public void setQuotedTextListener(RigidWebViewWrapper$IQuotedText listener)
    {
        quotedTextListener = listener;
    }

    /**
     * Stores the page callback, applies zoom, text size and layout settings, and installs the
     * client that counts dummy loads down.
     */
    public void configure(boolean multiTouch, int textZoom, RigidWebViewWrapper$IPageFinishedCallback callback)
    {
        pageFinishedCallback = callback;

        WebSettings settings = webView.getSettings();
        // Zoom buttons appear only when multiTouch is false.
        settings.setDisplayZoomControls(multiTouch ^ true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setTextZoom(textZoom);
        // The message text takes the size picked in the general settings
        settings.setDefaultFontSize(BodyTextFontSize.getScaledFontSize(getContext(), 1));
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            settings.setUseWideViewPort(true);
        }

        webView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        webView.setWebViewClient(new RigidWebViewWrapper$CustomWebViewClient(this));
    }

    /**
     * The handler sends this message again every 100 ms until the content is shown.
     */
    public void replaceInlineImage(EmailContent$Attachment attachment)
    {
        Message message = new Message();
        message.what = 0;
        message.obj = attachment;
        imageHandler.sendMessageDelayed(message, 100L);
    }

    /**
     * On the first touch after loadRawData, measures the page in relative mode and, from KitKat
     * on, allows zoom up to 3.0. The flag is set even without a web view, and the event always
     * goes on to the default handling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (!heightScriptInjected)
        {
            if (webView != null)
            {
                String jsString = "javascript:var maxHeight = 0;var eles = document.getElementsByTagName(\"*\");for (var i=0;i<eles.length; i++) {var m = eles[i];if ((m.tagName != \"BODY\") && (m.tagName != \"HTML\")) {var bottom = m.offsetTop+m.offsetHeight-m.scrollTop+m.clientTop;if (bottom > maxHeight)maxHeight = bottom;}}var h = maxHeight;Android.setWebViewHeight(h, false);";
                webView.loadUrl(jsString);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    jsString = "javascript: var viewport = document.getElementById('viewport');viewport.setAttribute('content','initial-scale=1.0, maximum-scale=3.0');";
                    webView.loadUrl(jsString);
                }
            }

            heightScriptInjected = true;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Fills the placeholder container, removes the marker element, measures the height again and
     * attaches image handlers. Clearing hasQuotedHistory makes a second call do nothing.
     */
    public void displayQuotedHistory()
    {
        if (hasQuotedHistory)
        {
            // Single quotes become an HTML entity so they cannot end the JavaScript string.
            // Backslashes are doubled before CR and LF become \r and \n, so the backslashes added
            // for those stay single.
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

    /**
     * Resets the shown flag and both retry counters, the only place they are reset, then starts a
     * dummy load unless one is pending.
     */
    public void loadDummyData()
    {
        contentShown = false;
        dummyLoadRetries = 0;
        zeroHeightRetries = 0;

        if (webView != null)
        {
            if (pendingDummyLoads > 0)
                EmailLog.w(RigidWebViewWrapper.class.getName(), "Initial dummy load not yet complete;skipping dummy load in loadDummyData()");
            else
                loadDummyPage();
        }
    }
}
