/*
 * A ScrollView that keeps passing touches to its children while it scrolls, by driving its own
 * scrolling from onInterceptTouchEvent without claiming the gesture until the finger lifts.
 * Multi-finger touches that land on a registered exempt view are left alone by both touch methods,
 * so that view can handle them itself. Scroll changes are debounced through ScrollChangedHandler,
 * which calls scrollChangedDelayListener once no change has come for 10 ms. setTouchDisabled keeps
 * down events from the base class.
 */
package com.android.email.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

public class NonLockingScrollView extends ScrollView {

    /**
     * Views that handle multi-pointer touches over their own area themselves; filled by
     * addExemptView, duplicates kept.
     */
    private final ArrayList exemptViews;
    private final ArrayList webViews;
    private boolean touchIntercepted = false;
    private boolean touchDisabled = false;
    /**
     * Shared by all instances and overwritten on every hit test, so it carries nothing between
     * calls.
     */
    private static final Rect hitRect = new Rect();
    private final int pointerLimit = 1;
    private Handler mHandler = new NonLockingScrollView$ScrollChangedHandler(this);
    private final int scrollDelayMillis = 10;

    /**
     * Read by ScrollChangedHandler when a delayed scroll message fires; while null, settled
     * scrolls are ignored.
     */
    NonLockingScrollView$OnScrollChangedDelayListener scrollChangedDelayListener;

    public NonLockingScrollView(Context context) {
        super(context);
        exemptViews = new ArrayList();
        webViews = new ArrayList();
    }

    public NonLockingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        exemptViews = new ArrayList();
        webViews = new ArrayList();
    }

    public NonLockingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        exemptViews = new ArrayList();
        webViews = new ArrayList();
    }

    /**
     * Returns true as soon as any pointer falls inside the hit rectangle of any visible view in
     * the list. Pointer coordinates are relative to this view, so the scroll offsets are added to
     * match the children's content coordinates; e.g. a touch at y=100 with scrollY=400 is tested
     * at y=500. An empty list gives false.
     */
    private static boolean isPointInAnyView(MotionEvent ev, ArrayList viewList, int sX, int sY) {
        boolean isInView = false;
        View cView;
        Iterator iter = viewList.iterator();
        while(iter.hasNext()) {
            cView = (View) iter.next();
            if(isViewVisible(cView)) {
                cView.getHitRect(hitRect);
                for(int i = 0; i < ev.getPointerCount(); ++i) {
                    float x = ev.getX(i) + sX;
                    float y = ev.getY(i) + sY;
                    if (hitRect.contains((int) x, (int) y)) {
                        return true;
                    }
                }
            }
        }
        return isInView;
    }

    /**
     * Walks the tree depth first, adding each RigidWebViewWrapper without looking inside it; other
     * views that are not groups are skipped.
     */
    private void collectWebViews(View view) {
        if (view instanceof RigidWebViewWrapper) {
            webViews.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewgroup = (ViewGroup) view;
            int j = viewgroup.getChildCount();
            for (int i = 0; i < j; i++) {
                collectWebViews(viewgroup.getChildAt(i));
            }
        }
    }

    /**
     * A view still counts while it has an animation attached, even if it is already marked
     * invisible or gone.
     */
    private static boolean isViewVisible(View v) {
        boolean isv = false;
        isv = v.getVisibility() == View.VISIBLE || null != v.getAnimation();
        return isv;
    }

    public void registerWebViews(View view) {
        collectWebViews(view);
    }

    public void addExemptView(View view) {
        this.exemptViews.add(view);
    }

    public void setTouchDisabled(boolean disabled) {
        touchDisabled = disabled;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Returns true only for the up event that ends a gesture this view took over, so children keep
     * receiving the moves of a drag. Trace: a down goes to ScrollView, which does not intercept;
     * once it intercepts a move, touchIntercepted becomes true and the move is fed to onTouchEvent
     * to scroll, yet false is returned; the final up then takes the last branch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        boolean upEvent = event.getActionMasked() == MotionEvent.ACTION_UP;

        // With two or more fingers on an exempt view, the event is neither intercepted nor
        // scrolled.
        if (event.getPointerCount() > pointerLimit
            && isPointInAnyView(event, exemptViews, getScrollX(), getScrollY())) {
            intercepted = false;
        } else if(!upEvent || !touchIntercepted) {
            touchIntercepted = super.onInterceptTouchEvent(event);

            if (touchIntercepted) {
                onTouchEvent(event);
            }
        } else {
            // Clears the flag so the next gesture starts fresh, and lets ScrollView see the up
            // that ends its drag.
            touchIntercepted = false;
            onTouchEvent(event);
            intercepted = true;
        }
        return intercepted;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each change queues another message 1; the handler ignores all but the last, so the
        // listener runs about 10 ms after the final change of a burst.
        Message msg = Message.obtain();
        msg.what = 1;
        mHandler.sendMessageDelayed(msg, scrollDelayMillis);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched = false;
        // Don't pass this touch to the Touch event chain if the WebView should get the event.
        if (event.getPointerCount() > pointerLimit) {
            if(isPointInAnyView(event, exemptViews, getScrollX(), getScrollY())) {
                return true;
            }
        }

        try {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Disabled touch refuses only the down action; getAction keeps the pointer index
                // bits, so secondary pointer downs land in the default branch.
                if(touchDisabled) {
                    touched = false;
                } else {
                    touched = super.onTouchEvent(event);
                }
                break;
            default:
                touched = super.onTouchEvent(event);
                break;
        }
        } catch (IllegalArgumentException e) {}
        return touched;
    }
}
