package com.android.email.activity;

import android.view.View;

/**
 * The floating button: a new message from the list's account.
 */
class ExpandableMessageListFragment$1 implements View.OnClickListener {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$1(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        MessageCompose.startNewMessage(fragment.mActivity, fragment.getAccountId());
    }
}
