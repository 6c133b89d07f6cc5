/*
 * Receives the Android account a user selects.
 */
package com.android.email.chips;

import android.accounts.Account;

public interface AccountSpecifier {
    public void onAccountSelected(Account account);
}
