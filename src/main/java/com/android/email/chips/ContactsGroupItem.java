/*
 * Holds one contact group's id, title, account name and account type, fixed at construction; there
 * are getters for all but the account type.
 */
package com.android.email.chips;

public class ContactsGroupItem
{
    private String accountName;
    private String mAccountType;
    private long mId;
    private String title;

    public ContactsGroupItem(String accountName, long id, String title, String accountType)
    {
        mId = id;
        this.title = title;
        mAccountType = accountType;
        this.accountName = accountName;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public long getId()
    {
        return mId;
    }

    public String getTitle()
    {
        return title;
    }
}
