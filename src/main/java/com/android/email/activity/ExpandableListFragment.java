package com.android.email.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A fragment that shows an ExpandableListView, the way ListFragment shows a ListView. A subclass
 * may inflate its own view; it must then hold an ExpandableListView with id android.R.id.list and
 * may hold a TextView with id android.R.id.empty beside it. The list's parent is the list container.
 */
public class ExpandableListFragment extends Fragment {
    private ExpandableListAdapter mAdapter;
    private ExpandableListView mList;
    private TextView mStandardEmptyView;
    private CharSequence mEmptyText;
    /** The view that holds the list and its empty view. */
    protected View mListContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout listContainer = new FrameLayout(getActivity());
        final ExpandableListView list = new ExpandableListView(getActivity());
        list.setId(android.R.id.list);
        listContainer.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TextView empty = new TextView(getActivity());
        empty.setId(android.R.id.empty);
        listContainer.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return listContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mStandardEmptyView = null;
        mListContainer = null;
        super.onDestroyView();
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ExpandableListAdapter getExpandableListAdapter() {
        return mAdapter;
    }

    public ExpandableListView getListView() {
        ensureList();
        return mList;
    }

    /** Sets the text of the standard empty view, shown while the list has no rows. */
    public void setEmptyText(CharSequence text) {
        ensureList();
        mEmptyText = text;
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setText(text);
            mList.setEmptyView(mStandardEmptyView);
        }
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        final View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        if (root instanceof ExpandableListView) {
            mList = (ExpandableListView) root;
        } else {
            final View list = root.findViewById(android.R.id.list);
            if (!(list instanceof ExpandableListView)) {
                throw new RuntimeException("Your content must have an ExpandableListView whose id"
                        + " attribute is 'android.R.id.list'");
            }
            mList = (ExpandableListView) list;
            final View empty = root.findViewById(android.R.id.empty);
            if (empty instanceof TextView) {
                mStandardEmptyView = (TextView) empty;
                if (mEmptyText != null) {
                    mStandardEmptyView.setText(mEmptyText);
                }
                mList.setEmptyView(mStandardEmptyView);
            }
        }
        mListContainer = (View) mList.getParent();
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }
}
