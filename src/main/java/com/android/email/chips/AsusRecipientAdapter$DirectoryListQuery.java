/*
 * Names the contacts directory table and the columns read from it. The order of the projection
 * fixes the indices 0 to 5 used when reading rows.
 */
package com.android.email.chips;

import android.net.Uri;
import android.provider.ContactsContract;

class AsusRecipientAdapter$DirectoryListQuery
{
    public static final Uri URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "directories");
    public static final String[] projection = { "_id", "accountName", "accountType", "displayName", "packageName", "typeResourceId" };

}
