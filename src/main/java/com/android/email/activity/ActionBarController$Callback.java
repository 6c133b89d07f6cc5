package com.android.email.activity;

/**
 * What the action bar asks of the screen's controller and tells it.
 */
public interface ActionBarController$Callback {
    /** The display options of the action bar (ActionBar.DISPLAY_*). */
    int getNavigationMode();

    String getTitle();

    /** The shown message's subject, or null with no message. */
    String getSubject();

    int getUnreadMessageCount();

    long getAccountId();

    long getMailboxId();

    boolean isUpEnabled();

    /** The text of a search the list shows, or null. */
    String getQueryText();

    void openMailboxById(long mailboxId);

    void checkAccountStatus();

    void showError(String error, int type);

    void goToWelcomeAndFinish();

    void onRefreshRequested();

    void cancelRefresh();
}
