/*
 * run only hands ExpandableMessageListFragment$12$1 to the activity's runOnUiThread, so the
 * floating-button check happens on the UI thread whichever thread calls it.
 */
package com.android.email.activity;

class ExpandableMessageListFragment$12 implements Runnable {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$12(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.mActivity.runOnUiThread(new ExpandableMessageListFragment$12$1(this));
    }
}
