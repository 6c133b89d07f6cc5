package com.android.email.view;

public interface NonLockingScrollView$OnScrollChangedDelayListener {

    /**
     * Called once no further scroll change is pending.
     */
    public void onScrollSettled();
}
