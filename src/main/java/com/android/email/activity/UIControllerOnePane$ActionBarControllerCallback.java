/*
 * Adapts the action bar's callback interface onto a one-pane controller, forwarding every query
 * and action to the controller given at construction. Some calls act only when a particular pane
 * is shown. Navigation mode, subject, up-button state and unread count depend on whether a message
 * view, message list or mailbox list is present. Their answers therefore change as the controller
 * swaps fragments in and out.
 */
package com.android.email.activity;

class UIControllerOnePane$ActionBarControllerCallback implements ActionBarController$Callback {
    final UIControllerOnePane controller;

    UIControllerOnePane$ActionBarControllerCallback(UIControllerOnePane controller) {
        this.controller = controller;
    }

    @Override
    public void openMailboxById(long mailboxId) {
        controller.openMailbox(controller.getAccountId(), mailboxId);
    }

    @Override
    public long getAccountId() {
        return controller.getAccountId();
    }

    @Override
    public int getNavigationMode() {
        // Returns 3 while a message view is shown and 18 in every other case; no other value is
        // produced.
        return controller.hasMessageView() ? 3 : 18;
    }

    @Override
    public String getSubject() {
        // Both checks are needed because a message view can exist before it holds a message, and
        // in that case null is returned.
        if (controller.hasMessageView() && controller.getMessageView().hasCurrentMessage()) {
            return controller.getMessageView().getCurrentMessage().mSubject;
        }
        return null;
    }

    @Override
    public boolean isUpEnabled() {
        if (controller.hasMessageView()) {
            return true;
        }
        // Up is enabled for any message view, for a message list that is not in inbox mode, or
        // whenever a mailbox list exists; an inbox list alone gives false.
        return (controller.hasMessageList() && !controller.isInboxMode()) || controller.hasMailboxList();
    }

    @Override
    public int getUnreadMessageCount() {
        // The pending count is read only once the message view holds a message; otherwise the
        // result is 0.
        return (controller.hasMessageView() && controller.getMessageView().hasCurrentMessage())
                ? controller.getMessageView().getPendingCount() : 0;
    }

    @Override
    public void checkAccountStatus() {
        // Account status is refreshed only after the account checker reports the account as
        // checked, so earlier calls do nothing.
        if (controller.accountChecker.isAccountChecked()) {
            controller.refreshAccountStatus();
        }
    }

    @Override
    public void showError(String error, int position) {
        if (controller.hasMessageList()) {
            controller.showError(error, position);
        }
    }

    @Override
    public void goToWelcomeAndFinish() {
        Welcome.launch(controller.activity);
        controller.activity.finish();
    }

    @Override
    public void onRefreshRequested() {
        if (controller.hasMessageList()) {
            controller.onRefreshRequested();
        }
    }

    @Override
    public void cancelRefresh() {
        controller.cancelRefresh();
    }

    @Override
    public String getQueryText() {
        return controller.getQueryText();
    }

    @Override
    public String getTitle() {
        return controller.getTitle();
    }

    @Override
    public long getMailboxId() {
        return controller.getMailboxId();
    }
}
