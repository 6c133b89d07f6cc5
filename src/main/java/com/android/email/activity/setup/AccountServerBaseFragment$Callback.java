package com.android.email.activity.setup;

/**
 * What a server settings screen offers its fragment.
 */
public interface AccountServerBaseFragment$Callback {
    /** Runs the settings check of the given mode (1 incoming, 2 outgoing, 4 autodiscover). */
    void startAccountCheck(int checkMode, AccountServerBaseFragment fragment);

    void setNextEnabled(boolean enabled);

    /** The check ended: result 0 passed, 1 failed, 2 given up; mode is the SetupData mode. */
    void onCheckFinished(int result, int mode);
}
