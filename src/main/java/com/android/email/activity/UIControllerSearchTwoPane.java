package com.android.email.activity;

public class UIControllerSearchTwoPane extends UIControllerTwoPane {

    @Override
    public boolean handleBackPressed(boolean systemKey) {
        // Back is handled by the two-pane controller while a single message view fills the layout.
        if (hasMessageView() && threePaneLayout.isSingleMessageView()) {
            return super.handleBackPressed(systemKey);
        } else {
            return super.handleBackPressed(systemKey);
        }
    }

    @Override
    public void onPaneStateChanged(int paneState) {
        super.onPaneStateChanged(paneState);
        // The pane layout is measured again after every pane state change.
        threePaneLayout.requestLayout();
    }

    protected UIControllerSearchTwoPane(EmailActivity activity) {
        super(activity);
    }
}
