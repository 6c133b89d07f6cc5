/*
 * Item click handler that acts only when the clicked view is the fragment's footer view, compared
 * by identity. Clicks on any other row do nothing here.
 */
package com.android.email.activity;

import android.view.View;
import android.widget.AdapterView;

class ExpandableMessageListFragment$8 implements AdapterView.OnItemClickListener {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$8(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View v, int position, long id) {
        if(v == this.fragment.mFooterView) {
            this.fragment.handleFooterClick();
        }
    }
}
