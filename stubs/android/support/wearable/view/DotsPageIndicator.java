// Stand-in for the Android Wear support library's android.support.wearable.view.DotsPageIndicator:
// one dot for each page of the pager's current row, the shown page's dot highlighted.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View implements GridViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private int mDotCount;
    private int mSelected;
    private GridViewPager mPager;

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Only the attrs passed to the View constructor are used here; the library's indicator also
     * reads its dot colours and idle fading from attributes, while this stub always draws white
     * and half-transparent white dots and never fades them.
     */
    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mSpacing = 10 * density;
    }

    public void setPager(GridViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(this);
        onPageSelected(pager.getCurrentRow(), pager.getCurrentColumn());
    }

    @Override
    public void onPageSelected(int row, int column) {
        GridPagerAdapter adapter = mPager.getAdapter();
        mDotCount = adapter == null || row >= adapter.getRowCount() ? 0 : adapter.getColumnCount(row);
        mSelected = column;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(mDotCount * mSpacing);
        int height = (int) Math.ceil(2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = (getWidth() - (mDotCount - 1) * mSpacing) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mDotCount; i++) {
            mPaint.setColor(i == mSelected ? 0xffffffff : 0x80ffffff);
            canvas.drawCircle(start + i * mSpacing, y, mRadius, mPaint);
        }
    }
}
