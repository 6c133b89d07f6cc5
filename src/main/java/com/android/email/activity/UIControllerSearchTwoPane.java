package com.android.email.activity;

public class UIControllerSearchTwoPane extends UIControllerTwoPane {

    @Override
    public boolean handleBackPressed(boolean systemKey) {
        // Back is consumed with no action while a single message view fills the layout.
        if (hasMessageView() && threePaneLayout.isSingleMessageView()) {
            return true;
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
