package com.android.email.view;

import android.content.Context;
import android.webkit.WebView;

import com.android.email.utils.EmailLog;

/**
 * The WebView of the message wrappers. Its height is the one the page's script measured
 * (setViewHeight), not the one the WebView would take itself, and it draws nothing while dummy
 * pages are still loading.
 */
public class RigidWebView extends WebView {
    private static final String LOG_TAG = "RigidWebView";

    private int viewHeight = 0;
    private int dummyLoadCount = 0;
    private long messageId = -1;
    private int contentLength = 0;

    public RigidWebView(Context context) {
        super(context);
    }

    /** Forgets the measured height and goes back to the default scale, for a new page. */
    public void resetView() {
        viewHeight = 0;
        setInitialScale(0);
        clearHistory();
        EmailLog.d(LOG_TAG, "reset for message " + messageId + " (" + contentLength + " chars)");
    }

    /** The scale a page has at 100%: one CSS pixel to one density-independent pixel. */
    public float getDefaultScale() {
        return getResources().getDisplayMetrics().density;
    }

    public void setViewHeight(int height) {
        viewHeight = height;
    }

    public void setDummyLoadCount(int count) {
        dummyLoadCount = count;
    }

    public void setMessageId(long id) {
        messageId = id;
    }

    public void setContentLength(int length) {
        contentLength = length;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (viewHeight > 0) {
            setMeasuredDimension(getMeasuredWidth(), viewHeight);
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        if (dummyLoadCount == 0) {
            super.onDraw(canvas);
        }
    }
}
