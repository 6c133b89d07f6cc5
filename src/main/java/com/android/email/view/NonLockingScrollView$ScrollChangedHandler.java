/*
 * Tells the view's listener that scrolling has settled: each scroll change queues message 1 after
 * a delay, and only a message that arrives with no newer one still queued reaches the listener.
 * The view is held weakly; once it is collected, messages do nothing.
 */
package com.android.email.view;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class NonLockingScrollView$ScrollChangedHandler extends Handler {
    WeakReference viewRef;
    public NonLockingScrollView$ScrollChangedHandler(NonLockingScrollView panel)
    {
        viewRef=new WeakReference(panel);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        NonLockingScrollView nonLockView = (NonLockingScrollView)this.viewRef.get();
        if (null == nonLockView) {
            return;
        }
        if(this.hasMessages(1) || nonLockView.scrollChangedDelayListener == null)return;
        nonLockView.scrollChangedDelayListener.onScrollSettled();

    }
}
