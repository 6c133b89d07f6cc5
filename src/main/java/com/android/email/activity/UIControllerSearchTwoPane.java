/*
 * A two-pane controller variant that, after the base pane-state handling, asks the three-pane
 * layout to lay itself out again.
 */
package com.android.email.activity;

public class UIControllerSearchTwoPane extends UIControllerTwoPane {

    @Override
    public void onPaneStateChanged(int paneState) {
        super.onPaneStateChanged(paneState);
        threePaneLayout.requestLayout();
    }

    protected UIControllerSearchTwoPane(EmailActivity activity) {
        super(activity);
    }
}
