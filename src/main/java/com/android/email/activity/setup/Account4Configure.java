package com.android.email.activity.setup;

/**
 * What a sign-in screen hands the AccountSetupVerifier: the account's address, password,
 * name and whether it becomes the default.
 */
public class Account4Configure {
    public final Account4Configure$AccountInfo accountInfo = new Account4Configure$AccountInfo();
}
