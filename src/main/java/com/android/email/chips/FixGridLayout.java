/*
 * Lays chip views left to right and wraps to a new row when the next child would pass the width.
 * onMeasure measures each child without constraint, keeps the tallest row height and, when
 * stopOnOverflow is set, stops at the first child that does not fit and reports that to a
 * listener. onLayout then places the children using the row height that onMeasure stored. Another
 * listener hears when the first child is added and when the last is removed.
 */
package com.android.email.chips;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class FixGridLayout extends ViewGroup {
    private FixGridLayout$OnChildCoundChanged childCountChangedListener;
    private int horizontalSpacing;
    /**
     * Set when stopOnOverflow cut a measure pass short; handed to the inflate listener.
     */
    private boolean overflowed;
    /**
     * Tallest child height plus verticalSpacing from the last measure; onLayout steps rows by it.
     */
    private int rowHeight;
    private boolean stopOnOverflow;
    private int verticalSpacing;
    private FixGridLayout$OnViewInflateFinished viewInflateFinishedListener;

    public FixGridLayout(Context context) {
        super(context);
        this.stopOnOverflow = false;
        this.overflowed = false;
        Resources projectResources = context.getResources();
        this.horizontalSpacing = projectResources.getDimensionPixelSize(2131296369);
        this.verticalSpacing = projectResources.getDimensionPixelSize(2131296370);
    }

    public FixGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.stopOnOverflow = false;
        this.overflowed = false;
        Resources projectResources = context.getResources();
        this.horizontalSpacing = projectResources.getDimensionPixelSize(2131296369);
        this.verticalSpacing = projectResources.getDimensionPixelSize(2131296370);
    }

    // Reads the spacing dimensions into both spacings.
    public FixGridLayout(Context context, int defStyle, int defStyleRes) {
        super(context);
        this.stopOnOverflow = false;
        this.overflowed = false;
        Resources projectResources = context.getResources();
        this.horizontalSpacing = projectResources.getDimensionPixelSize(2131296369);
        this.verticalSpacing = projectResources.getDimensionPixelSize(2131296370);
    }

    public void setOnChildCountChangedListener(FixGridLayout$OnChildCoundChanged childCountChangedListener) {
        this.childCountChangedListener = childCountChangedListener;
    }

    /**
     * stopOnOverflow can be changed only through this call.
     */
    public void setOnViewInflateFinishedListener(FixGridLayout$OnViewInflateFinished viewInflateFinishedListener, boolean stopOnOverflow) {
        this.viewInflateFinishedListener = viewInflateFinishedListener;
        this.stopOnOverflow = stopOnOverflow;
    }

    /**
     * Fires when the count has just become 1, i.e. the group went from empty to one child; other
     * addView overloads do not report this.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        if (getChildCount() == 1 && this.childCountChangedListener != null) {
            this.childCountChangedListener.onChildAdded(child);
        }
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(1, 1);
    }

    /**
     * Returning false leaves touch events to the child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onLayout(boolean z, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // Rows are spaced by the rowHeight stored in onMeasure, so layout depends on a prior
        // measure pass.
        int width = r - l;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != 8) {
                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();
                // Example: width 300, no padding, spacing 10 and three chips 120 wide give x 0 and
                // 130, then 260+120>300 wraps the third chip. The i > 0 guard keeps an oversized
                // first child on the top row.
                if (xpos + childw > width) {
                    xpos = getPaddingLeft();
                    if (i > 0) {
                        ypos += this.rowHeight;
                    }
                }
                child.layout(xpos, ypos, childw + xpos, childh + ypos);
                xpos += childw + this.horizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        assert MeasureSpec.getMode(widthMeasureSpec) != 0;
        int sizeWidth = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight();
        // Children wrap against the spec width minus right padding, and this same value becomes
        // the measured width.
        int parentwidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        int sizeHeight = (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()) - getPaddingBottom();
        int count = getChildCount();
        this.overflowed = false;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int curRowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != 8) {
                // Both specs are UNSPECIFIED, so each chip reports its natural size.
                child.measure(MeasureSpec.makeMeasureSpec(-2, 0), MeasureSpec.makeMeasureSpec(-2, 0));
                int childw = child.getMeasuredWidth();
                // Never reset per row, so every row uses the tallest child seen so far plus
                // verticalSpacing.
                curRowHeight = Math.max(curRowHeight, child.getMeasuredHeight() + this.verticalSpacing);
                if (xpos + childw > parentwidth) {
                    // In single-row mode, stop at the first child that does not fit.
                    if (this.stopOnOverflow) {
                        this.overflowed = true;
                        break;
                    }
                    xpos = getPaddingLeft();
                    if (i > 0) {
                        ypos += curRowHeight;
                    }
                }
                xpos += childw + this.horizontalSpacing;
            }
        }
        this.rowHeight = curRowHeight;
        // UNSPECIFIED gives ypos plus one row height; AT_MOST caps that at the spec height minus
        // vertical padding; EXACTLY takes that padded height. E.g. ypos 50, row 40, AT_MOST 100
        // with no padding gives 90.
        setMeasuredDimension(parentwidth, MeasureSpec.getMode(heightMeasureSpec) == 0 ? (ypos + curRowHeight) : MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? ypos + curRowHeight < sizeHeight ? ypos + curRowHeight : sizeHeight : sizeHeight);
        // Called on every measure pass, which can happen several times for one layout.
        if (this.viewInflateFinishedListener != null) {
            this.viewInflateFinishedListener.onInflateFinished(this.overflowed);
        }
    }

    @Override
    public void removeView(View view) {
        // Checked before removal: a count of 1 means this is the last child; other removal methods
        // do not report it.
        if (getChildCount() == 1 && this.childCountChangedListener != null) {
            this.childCountChangedListener.onChildRemoved(view);
        }
        super.removeView(view);
    }
}
