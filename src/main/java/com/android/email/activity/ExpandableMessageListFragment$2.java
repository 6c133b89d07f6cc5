/*
 * Click listener whose only action is the fragment's openAccountActivity.
 */
package com.android.email.activity;

import android.view.View;

class ExpandableMessageListFragment$2 implements View.OnClickListener {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$2(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.openAccountActivity();
    }
}
