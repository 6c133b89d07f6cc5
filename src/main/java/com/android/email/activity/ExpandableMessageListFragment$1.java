package com.android.email.activity;

import android.view.View;

/**
 * Forwards any click to the callback's isExpandable and drops the returned value.
 */
class ExpandableMessageListFragment$1 implements View.OnClickListener {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$1(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mCallback.isExpandable();
    }
}
