package com.android.email.activity;

/**
 * Remembers which account the controller last found still present, so the action bar asks for a
 * fresh account status only once the first check is done.
 */
class UIControllerBase$AccountChecker {
    final UIControllerBase controller;
    private long mCheckedAccountId = -1;

    UIControllerBase$AccountChecker(UIControllerBase controller) {
        this.controller = controller;
    }

    void setChecked(long accountId) {
        mCheckedAccountId = accountId;
    }

    boolean isAccountChecked() {
        return mCheckedAccountId != -1 && mCheckedAccountId == controller.getAccountId();
    }
}
