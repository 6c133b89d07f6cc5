// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.syncprogress.SyncProgressTracker:
// pull-to-sync. Fed the touches of a screen, it follows a downward pull that the listener allows,
// shows a hint bar filling up with the pull, and reports the progress, a pull let go too early, and
// one long enough to sync. Its "buttery bar" is the running-sync bar at the top of the screen.
package com.teltario.commonui.syncprogress;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SyncProgressTracker {
    private static final int MIN_PULL_DP = 120;

    private final ViewGroup mRoot;
    private final SyncProgressTracker$SyncProgressTrackerListener mListener;
    private final LinearLayout mOverlay;
    private final TextView mHint;
    private final ProgressBar mPullBar;
    private final ProgressBar mButteryBar;
    private final float mDensity;
    private boolean mTracking;
    private float mStartY;

    public SyncProgressTracker(Activity activity, ViewGroup root, SyncProgressTracker$SyncProgressTrackerListener listener, Window window) {
        mRoot = root;
        mListener = listener;
        mDensity = activity.getResources().getDisplayMetrics().density;
        mOverlay = new LinearLayout(activity);
        mOverlay.setOrientation(LinearLayout.VERTICAL);
        mButteryBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        mButteryBar.setIndeterminate(true);
        mButteryBar.setVisibility(View.GONE);
        mOverlay.addView(mButteryBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHint = new TextView(activity);
        mHint.setGravity(Gravity.CENTER);
        mHint.setVisibility(View.GONE);
        mOverlay.addView(mHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPullBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        mPullBar.setMax(100);
        mPullBar.setVisibility(View.GONE);
        mOverlay.addView(mPullBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) window.getDecorView()).addView(mOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setHintText(String text) {
        mHint.setText(text);
    }

    public void setHintTextColor(int color) {
        mHint.setTextColor(color);
    }

    public void setBackgroundColor(int color) {
        mHint.setBackgroundColor(color);
    }

    public void showButteryBar() {
        placeOverlay();
        mButteryBar.setVisibility(View.VISIBLE);
    }

    public void hideButteryBar() {
        mButteryBar.setVisibility(View.GONE);
    }

    public void resetProgress() {
        mTracking = false;
        mPullBar.setProgress(0);
        mPullBar.setVisibility(View.GONE);
        mHint.setVisibility(View.GONE);
    }

    /** The overlay sits over the top of the screen's root view. */
    private void placeOverlay() {
        int[] rootAt = new int[2];
        int[] overlayParentAt = new int[2];
        mRoot.getLocationInWindow(rootAt);
        ((View) mOverlay.getParent()).getLocationInWindow(overlayParentAt);
        mOverlay.setTranslationY(rootAt[1] - overlayParentAt[1]);
    }

    private float pullLength() {
        return Math.max(mRoot.getHeight() / 3f, MIN_PULL_DP * mDensity);
    }

    public void dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = mListener.canStartSync();
                mStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return;
                }
                float pulled = event.getRawY() - mStartY;
                if (pulled <= 0) {
                    mPullBar.setProgress(0);
                    mListener.onProgress(0f);
                    return;
                }
                float progress = Math.min(1f, pulled / pullLength());
                placeOverlay();
                mHint.setVisibility(View.VISIBLE);
                mPullBar.setVisibility(View.VISIBLE);
                mPullBar.setProgress((int) (progress * 100));
                mListener.onProgress(progress);
                if (progress >= 1f) {
                    mTracking = false;
                    mListener.onSyncComplete();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    resetProgress();
                    mListener.onSyncRelease();
                }
                break;
            default:
                break;
        }
    }
}
