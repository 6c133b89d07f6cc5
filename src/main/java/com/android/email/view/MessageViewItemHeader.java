/*
 * Message item header that turns touches into tap and long-press callbacks through a
 * GestureDetector and draws its own pressed state. onTouchEvent updates the pressed state, then
 * passes every event to the detector. The detector calls back into this class's gesture methods,
 * and those notify whichever listeners are set. Scrolls and flings are left unconsumed and trigger
 * nothing.
 */
package com.android.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MessageViewItemHeader extends LinearLayout implements GestureDetector.OnGestureListener {
    private MessageViewItemHeader$OnItemHeaderClickListener clickListener;
    private GestureDetector gestureDetector;
    private MessageViewItemHeader$OnItemHeaderLongClickListener longClickListener;

    public MessageViewItemHeader(Context context) {
        super(context);
        this.gestureDetector = new GestureDetector(context, this);
        // Long-press detection is switched on explicitly, so onLongPress can reach the long-click
        // listener.
        this.gestureDetector.setIsLongpressEnabled(true);
    }

    public MessageViewItemHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.gestureDetector = new GestureDetector(context, this);
        this.gestureDetector.setIsLongpressEnabled(true);
    }

    public MessageViewItemHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.gestureDetector = new GestureDetector(context, this);
        this.gestureDetector.setIsLongpressEnabled(true);
    }

    public void setOnItemHeaderClickListener(MessageViewItemHeader$OnItemHeaderClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemHeaderLongClickListener(MessageViewItemHeader$OnItemHeaderLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Action 0 shows the pressed state, and actions 1 and 3 clear it; other actions leave it
        // unchanged.
        switch (ev.getAction()) {
            case 0:
                super.setPressed(true);
                break;
            case 1:
            case 3:
                super.setPressed(false);
                break;
        }
        this.gestureDetector.onTouchEvent(ev);
        // Always consumes the event, so this view keeps getting the rest of the gesture even when
        // no listener is set.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on the first touch lets the detector go on to report taps and long
        // presses.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (this.longClickListener != null) {
            this.longClickListener.onItemHeaderLongClick(this);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap is consumed only when a click listener is set; otherwise this returns false.
        if (this.clickListener != null) {
            this.clickListener.onItemHeaderClick(this);
            return true;
        }
        return false;
    }
}
