package com.android.email.activity.setup;

/**
 * The account details of an Account4Configure.
 */
public class Account4Configure$AccountInfo {
    public String emailAddress;
    public String password;
    public String displayName;
    public boolean isDefault;
    public boolean manualSetup;
}
