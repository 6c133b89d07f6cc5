/*
 * Adapts the two-pane controller to the action bar's callback interface, answering each query by
 * reading or forwarding to the controller at call time, with no state of its own beyond that
 * reference. The controller's threePaneLayout, drawerLayout and accountChecker must already be set
 * before the action bar calls in.
 */
package com.android.email.activity;

import android.app.ActionBar;
import android.view.Gravity;

class UIControllerTwoPane$ActionBarControllerCallback implements ActionBarController$Callback {
    final UIControllerTwoPane controller;

    UIControllerTwoPane$ActionBarControllerCallback(UIControllerTwoPane controller) {
        this.controller = controller;
    }

    @Override
    public int getNavigationMode() {
        // A multi-pane layout shows the custom view beside home; a single pane shows the logo
        // instead.
        return controller.threePaneLayout.isMultiPane()
            ? ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
            : ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO;
    }

    @Override
    public String getTitle() {
        return controller.getTitle();
    }

    @Override
    public String getSubject() {
        if (controller.hasMessageView() && controller.getMessageView().hasCurrentMessage()) {
            return controller.getMessageView().getCurrentMessage().mSubject;
        }
        return null;
    }

    @Override
    public int getUnreadMessageCount() {
        // Reports the message view's pending count, and 0 when no message is loaded.
        if (controller.hasMessageView() && controller.getMessageView().hasCurrentMessage()) {
            return controller.getMessageView().getPendingCount();
        }
        return 0;
    }

    public String getMailboxName() {
        return controller.getMailboxName();
    }

    @Override
    public long getMailboxId() {
        return controller.getCurrentMailboxId();
    }

    @Override
    public long getAccountId() {
        return controller.getAccountId();
    }

    @Override
    public boolean isUpEnabled() {
        // Up is enabled when bit 4 of the pane flags is clear, or the mailbox list is
        // folder-selectable, or the list context is a folder view. Example: flags 5 with no
        // mailbox list and a null context give false.
        return (controller.threePaneLayout.getPaneFlags() & 4) == 0
                || (controller.hasMailboxList()
                        && controller.getMailboxList().isFolderSelectable())
                || (controller.mListContext != null && controller.mListContext.isFolderView());
    }

    public void onHomePressed() {
        // Only closes an open drawer; with the drawer closed the press does nothing here.
        if (controller.drawerLayout.isDrawerOpen(Gravity.START)) {
            controller.drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void goToWelcomeAndFinish() {
        Welcome.launch(controller.activity);
        controller.activity.finish();
    }

    public void onNavigateUp() {
        controller.onNavigateUp();
    }

    @Override
    public void openMailboxById(long mailboxId) {
        // Opens the mailbox in the mailbox list's account, which is -1 when there is no list.
        controller.openMailbox(controller.getAccountId(), mailboxId);
    }

    @Override
    public void onRefreshRequested() {
        controller.onRefreshRequested();
    }

    @Override
    public void checkAccountStatus() {
        // Status is refreshed only after the checker reports the account as checked.
        if (controller.accountChecker.isAccountChecked()) {
            controller.refreshAccountStatus();
        }
    }

    @Override
    public void showError(String error, int type) {
        controller.showError(error, type);
    }

    @Override
    public void cancelRefresh() {
        controller.cancelRefresh();
    }

    @Override
    public String getQueryText() {
        return controller.getQueryText();
    }
}
