package com.android.emailcommon.service;

import android.content.Context;

import com.android.email.ResourceHelper;

/**
 * What other apps (the task app's sync) ask of the email accounts.
 */
public class AccountServiceProxy {
    private final Context mContext;

    public AccountServiceProxy(Context context) {
        mContext = context;
    }

    /** The account's colour, as the app's lists show it. */
    public int getAccountColor(long accountId) {
        return ResourceHelper.getInstance(mContext).getAccountPaint(accountId).getColor();
    }
}
