/*
 * Draws a nearly opaque dark triangle that points up from an anchor point inside this view, for
 * example as a pointer on a subject bubble. The owner places it with setAnchor, setSize and
 * setVerticalOffset, and picks the fill with useDarkPaint or useLightPaint. These setters only
 * store values and do not invalidate the view, so changes appear on the next redraw triggered some
 * other way.
 */
package com.android.email.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Filled triangle with its tip at the anchor and its base mTriangleHeight lower. Anchor starts at
 * 0, and size starts at 0 unless given to the constructor, so nothing shows until both are set.
 */
public class MessageSubjectBubbleTriangle extends View {
    private int anchorX;
    private int anchorY;
    private int mTriangleHeight;
    private int mTriangleWidth;
    private Paint mPaint = new Paint(1);
    /**
     * Added to the anchor's y, which moves the whole triangle down for positive values.
     */
    private int verticalOffset = 0;

    public MessageSubjectBubbleTriangle(Context context, int triangleWidth, int triangleHeight) {
        super(context);
        this.mTriangleWidth = triangleWidth;
        this.mTriangleHeight = triangleHeight;
        this.anchorX = 0;
        this.anchorY = 0;
        initPaint();
    }

    public MessageSubjectBubbleTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mTriangleWidth = 0;
        this.mTriangleHeight = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        initPaint();
    }

    public MessageSubjectBubbleTriangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mTriangleWidth = 0;
        this.mTriangleHeight = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        initPaint();
    }

    private void initPaint() {
        this.mPaint.setStyle(Paint.Style.FILL);
        // Alpha 242 of 255 is about 95 percent opaque. useLightPaint restores this same color.
        this.mPaint.setARGB(242, 50, 50, 50);
    }

    public void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    public void setSize(int triangleWidth, int triangleHeight) {
        this.mTriangleWidth = triangleWidth;
        this.mTriangleHeight = triangleHeight;
    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        // The tip is at the anchor shifted by the offset, and the base lies mTriangleHeight below
        // it with its ends half the width to each side. Example: anchor (100,20), offset 5, size
        // 30×10 gives the tip (100,25) and base ends (115,35) and (85,35). An odd width loses one
        // pixel to integer halving.
        path.moveTo(this.anchorX, this.anchorY + this.verticalOffset);
        path.lineTo(this.anchorX + (this.mTriangleWidth / 2), this.anchorY + this.verticalOffset + this.mTriangleHeight);
        path.lineTo(this.anchorX - (this.mTriangleWidth / 2), this.anchorY + this.verticalOffset + this.mTriangleHeight);
        canvas.drawPath(path, this.mPaint);
    }

    /**
     * Same alpha as the light color, with pure black instead of dark grey.
     */
    public void useDarkPaint() {
        this.mPaint.setARGB(242, 0, 0, 0);
    }

    public void useLightPaint() {
        this.mPaint.setARGB(242, 50, 50, 50);
    }
}
