package com.android.email.activity;

import android.app.ActionBar;

/**
 * Passes action bar queries and events to the controller, reading its fields directly.
 * threePaneLayout must be set by initViews before getDisplayOptions or isHomeEnabled runs.
 */
class UIControllerTwoPane$ActionBarControllerCallback implements ActionBarController.Callback {
    final UIControllerTwoPane controller;

    UIControllerTwoPane$ActionBarControllerCallback(UIControllerTwoPane controller) {
        this.controller = controller;
    }

    @Override
    public int getDisplayOptions() {
        // Multi-pane shows home plus a custom view. Single-pane shows home with the logo.
        return controller.threePaneLayout.isMultiPane()
            ? ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
            : ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO;
    }

    @Override
    public String getTitle() {
        return controller.getTitle();
    }

    @Override
    public String getSubtitle() {
        // Subtitle and unread count come from the open message only when one is loaded. Otherwise
        // they are null and 0.
        if (controller.hasMessageView() && controller.getMessageViewFragment().hasMessage()) {
            return controller.getMessageViewFragment().getMessage().subject;
        }
        return null;
    }

    @Override
    public int getUnreadMessageCount() {
        if (controller.hasMessageView() && controller.getMessageViewFragment().hasMessage()) {
            return controller.getMessageViewFragment().getPendingCount();
        }
        return 0;
    }

    @Override
    public String getMailboxName() {
        return controller.getMailboxName();
    }

    @Override
    public long getMailboxId() {
        return controller.getActiveMailboxId();
    }

    @Override
    public long getAccountId() {
        return controller.getAccountId();
    }

    @Override
    public boolean isHomeEnabled() {
        // Home is enabled when flag bit 4 is clear, the mailbox list allows folder selection, or
        // the list is a folder view.
        return (controller.threePaneLayout.getPaneFlags() & 4) == 0
                || (controller.hasMailboxListFragment()
                        && controller.getMailboxListFragment().isFolderSelectable())
                || (controller.mListContext != null && controller.mListContext.isFolderView());
    }

    @Override
    public void onHomePressed() {
        // A home press acts only while the folder drawer is open.
        if (controller.mFolderDrawer.isOpen()) {
            controller.collapseDrawer();
        }
    }

    @Override
    public void exitToWelcome() {
        Welcome.launchWelcome(controller.mActivity);
        controller.mActivity.finish();
    }

    @Override
    public void onNavigateUp() {
        controller.onNavigateUp();
    }

    @Override
    public void openMailboxById(long mailboxId) {
        controller.openMailbox(mailboxId, false);
    }

    @Override
    public void onFolderSelected(String accountName, int index) {
        controller.onFolderSelected(accountName, index);
    }

    @Override
    public void onRefresh() {
        controller.onRefresh();
    }
}
