// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.swipeablelistview.SwipeableListView:
// a ListView whose rows, with dragging enabled, are picked up by a long press and dropped on
// another row's place; the drag listener then moves the row in its data.
package com.teltario.commonui.swipeablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SwipeableListView extends ListView {
    private static final float DRAGGED_ROW_ALPHA = 0.5f;

    private boolean mDragEnabled;
    private SwipeableListView$DragListener mDragListener;
    private int mDragPosition = INVALID_POSITION;
    private View mDraggedRow;
    private final GestureDetector mGestureDetector;

    public SwipeableListView(Context context) {
        this(context, null);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(pointToPosition((int) e.getX(), (int) e.getY()));
            }
        });
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        if (!enabled) {
            endDrag();
        }
    }

    public void setDragListener(SwipeableListView$DragListener listener) {
        mDragListener = listener;
    }

    private void startDrag(int position) {
        if (!mDragEnabled || position == INVALID_POSITION) {
            return;
        }
        mDragPosition = position;
        mDraggedRow = getChildAt(position - getFirstVisiblePosition());
        if (mDraggedRow != null) {
            mDraggedRow.setAlpha(DRAGGED_ROW_ALPHA);
        }
        if (mDragListener != null) {
            mDragListener.onDragStarted(position);
        }
    }

    private void endDrag() {
        if (mDraggedRow != null) {
            mDraggedRow.setAlpha(1f);
            mDraggedRow = null;
        }
        mDragPosition = INVALID_POSITION;
    }

    /** The row under y; above the first row is the first, below the last row the last. */
    private int dropPosition(MotionEvent event) {
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position != INVALID_POSITION) {
            return position;
        }
        if (getChildCount() > 0 && event.getY() < getChildAt(0).getTop()) {
            return getFirstVisiblePosition();
        }
        return getLastVisiblePosition();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragEnabled) {
            mGestureDetector.onTouchEvent(ev);
        }
        return mDragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragEnabled) {
            mGestureDetector.onTouchEvent(ev);
        }
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                int from = mDragPosition;
                int to = dropPosition(ev);
                endDrag();
                if (to != INVALID_POSITION && to != from && mDragListener != null) {
                    mDragListener.onItemMoved(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }
}
