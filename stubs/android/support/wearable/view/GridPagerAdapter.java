// Stand-in for the Android Wear support library's android.support.wearable.view.GridPagerAdapter:
// the rows and columns of pages that a GridViewPager shows, and the observers told of changes.
package android.support.wearable.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {
    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Puts the page at (row, column) into the container and returns what stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int row, int column);

    public abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    /** Ends a round of instantiateItem and destroyItem calls. */
    public void finishUpdate(ViewGroup container) {
    }

    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
