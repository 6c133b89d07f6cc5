// Stand-in for the Android Wear support library's android.support.wearable.view.GridViewPager: shows
// one page of its adapter's grid at a time; a sideways fling moves along the row, an up or down
// fling moves to the first page of the row above or below.
package android.support.wearable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends FrameLayout {
    /** Told when another page is shown or the adapter's grid changes. */
    interface OnPageChangeListener {
        void onPageSelected(int row, int column);
    }

    private GridPagerAdapter mAdapter;
    private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private int mRow;
    private int mColumn;
    private Object mPage;
    private int mPageRow;
    private int mPageColumn;
    private int mRowMargin;
    private int mColumnMargin;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage(mRow, mColumn);
        }
    };

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mAdapter == null) {
                    return false;
                }
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    setCurrentItem(mRow, mColumn + (velocityX < 0 ? 1 : -1), true);
                } else {
                    setCurrentItem(mRow + (velocityY < 0 ? 1 : -1), 0, true);
                }
                return true;
            }
        });
    }

    public void setAdapter(GridPagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            removePage();
            mAdapter.finishUpdate(this);
        }
        mAdapter = adapter;
        mRow = 0;
        mColumn = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            showPage(0, 0);
        }
    }

    public GridPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        showPage(row, column);
    }

    /** The space between two rows and between two columns while pages move past each other. */
    public void setPageMargins(int rowMargin, int columnMargin) {
        mRowMargin = rowMargin;
        mColumnMargin = columnMargin;
    }

    void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    int getCurrentRow() {
        return mRow;
    }

    int getCurrentColumn() {
        return mColumn;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Shows the page at (row, column), kept inside the grid. The shown page stays when it is
     * already there, as after a change of the adapter's data that leaves its place in the grid.
     */
    private void showPage(int row, int column) {
        if (mAdapter == null) {
            return;
        }
        int rows = mAdapter.getRowCount();
        if (rows == 0) {
            removePage();
            mRow = 0;
            mColumn = 0;
        } else {
            row = Math.max(0, Math.min(row, rows - 1));
            int columns = mAdapter.getColumnCount(row);
            column = Math.max(0, Math.min(column, columns - 1));
            mRow = row;
            mColumn = column;
            if (mPage == null || mPageRow != row || mPageColumn != column) {
                removePage();
                if (columns > 0) {
                    mPage = mAdapter.instantiateItem(this, row, column);
                    mPageRow = row;
                    mPageColumn = column;
                }
            }
        }
        mAdapter.finishUpdate(this);
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners)) {
            listener.onPageSelected(mRow, mColumn);
        }
    }

    private void removePage() {
        if (mPage != null) {
            mAdapter.destroyItem(this, mPageRow, mPageColumn, mPage);
            mPage = null;
        }
    }
}
