package com.android.email.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A see-through window over the whole activity that draws a guide line from the hover point on
 * the anchor view to a target point (the edge of a preview popup). Positions are screen
 * coordinates.
 */
public class GuildLinePopup {
    private final Activity mActivity;
    private final PopupWindow mWindow;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View mAnchorView;
    private boolean mVisible;
    private int mTargetX;
    private int mTargetY;
    private float mHoverX = -1;
    private float mHoverY = -1;
    private float mStartX;
    private float mStartY;
    private final int[] mLocation = new int[2];

    public GuildLinePopup(Activity activity) {
        mActivity = activity;
        mPaint.setColor(0xff33b5e5);
        mPaint.setStrokeWidth(activity.getResources().getDisplayMetrics().density * 2);
        final View content = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (!mVisible) {
                    return;
                }
                getLocationOnScreen(mLocation);
                canvas.drawLine(mStartX - mLocation[0], mStartY - mLocation[1],
                        mTargetX - mLocation[0], mTargetY - mLocation[1], mPaint);
            }
        };
        mWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mWindow.setTouchable(false);
        mWindow.setFocusable(false);
    }

    public void setAnchorView(View anchorView) {
        mAnchorView = anchorView;
    }

    public void setTargetPosition(int x, int y) {
        mTargetX = x;
        mTargetY = y;
    }

    public void setVisibleState(boolean visible) {
        mVisible = visible;
        if (!visible) {
            dismissGuide();
        }
    }

    /**
     * Starts the line at the last hover point when it lies on the anchor, else at the anchor's
     * centre, and redraws.
     */
    public void updateContent() {
        if (mAnchorView == null) {
            return;
        }
        mAnchorView.getLocationOnScreen(mLocation);
        final int left = mLocation[0];
        final int top = mLocation[1];
        if (mHoverX >= left && mHoverX <= left + mAnchorView.getWidth()
                && mHoverY >= top && mHoverY <= top + mAnchorView.getHeight()) {
            mStartX = mHoverX;
            mStartY = mHoverY;
        } else {
            mStartX = left + mAnchorView.getWidth() / 2f;
            mStartY = top + mAnchorView.getHeight() / 2f;
        }
        mWindow.getContentView().invalidate();
    }

    public void showGuide() {
        if (!mVisible || mAnchorView == null || mAnchorView.getWindowToken() == null
                || mActivity.isFinishing()) {
            return;
        }
        if (!mWindow.isShowing()) {
            mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, 0, 0);
        }
        mWindow.getContentView().invalidate();
    }

    public void dismissGuide() {
        if (mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }

    /** Follows the hover pointer; a shown line moves its start with it. */
    public void trackHover(MotionEvent event) {
        mHoverX = event.getRawX();
        mHoverY = event.getRawY();
        if (mWindow.isShowing()) {
            updateContent();
        }
    }
}
