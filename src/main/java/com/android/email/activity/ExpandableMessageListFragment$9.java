/*
 * Click listener whose only action is the fragment's updateSyncInterval.
 */
package com.android.email.activity;

import android.view.View;

class ExpandableMessageListFragment$9 implements View.OnClickListener {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$9(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.updateSyncInterval();
    }
}
