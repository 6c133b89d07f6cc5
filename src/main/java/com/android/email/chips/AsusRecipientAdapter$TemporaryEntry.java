/*
 * Copies one search result row into fields by fixed column indices 0 to 8, so the order must match
 * the projection of the adapter's query. A contact lookup URI is built only when column 8 is
 * non-null.
 */
package com.android.email.chips;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

class AsusRecipientAdapter$TemporaryEntry
{
    public final String mDisplayName;
    public final String email;
    public final int emailType;
    public final String label;
    public final long dataId;
    public final Uri lookupUri;
    public final long contactId;
    public final String lookupKey;
    public final int nameSource;

    public AsusRecipientAdapter$TemporaryEntry(Cursor cursor, long directoryId)
    {
        String rowLookupKey;

        this.mDisplayName = cursor.getString(0);
        this.email = cursor.getString(1);
        this.emailType = cursor.getInt(2);
        this.label = cursor.getString(3);
        this.dataId = cursor.getLong(4);
        this.contactId = cursor.getLong(5);
        this.lookupKey = cursor.getString(6);
        this.nameSource = cursor.getInt(7);
        rowLookupKey = cursor.getString(8);
        // The directory id is appended as a "directory" query parameter, for example directory 0
        // for local contacts, so the lookup goes back to the source the row came from. With no
        // key, lookupUri stays null.
        if (rowLookupKey != null){
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(this.contactId, rowLookupKey);
            Uri.Builder lookupBuilder = lookupUri.buildUpon();
            lookupBuilder.appendQueryParameter("directory", String.valueOf(directoryId));
            this.lookupUri = lookupBuilder.build();
        } else {
            this.lookupUri = null;
        }
    }
}
