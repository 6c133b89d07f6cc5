// Stand-in for the Android Wear support library's android.support.wearable.view.FragmentGridPagerAdapter:
// a GridPagerAdapter whose pages are fragments, added to and removed from the pager's container.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    @Override
    public Fragment instantiateItem(ViewGroup container, int row, int column) {
        if (container.getId() == ViewGroup.NO_ID) {
            throw new IllegalStateException("A GridViewPager needs an id to hold fragments");
        }
        Fragment fragment = getFragment(row, column);
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        mTransaction.add(container.getId(), fragment, "android:switcher:" + container.getId() + ":" + row + ":" + column);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int row, int column, Object object) {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        mTransaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }
}
