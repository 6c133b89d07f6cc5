/*
 * Pairs each recipient address kind, email or phone, with a contacts filter uri and a fixed column
 * list, as two shared constants.
 */
package com.android.email.chips;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/**
 * The contacts filter queries behind the recipient suggestions, by address kind. Each projection
 * has the column order AsusRecipientAdapter$TemporaryEntry reads.
 */
class Queries {
    /**
     * The email address is column 1, its type and label columns 2 and 3; moving any entry shifts
     * every index read from the cursor.
     */
    static final Queries$Query EMAIL = new Queries$Query(new String[] {
            Contacts.DISPLAY_NAME,
            Email.DATA,
            Email.TYPE,
            Email.LABEL,
            Email._ID,
            Email.CONTACT_ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME_SOURCE,
            Contacts.LOOKUP_KEY
    }, Email.CONTENT_FILTER_URI);

    /**
     * Keeps the email query's layout position by position, number in place of address, so one
     * reader handles either kind.
     */
    static final Queries$Query PHONE = new Queries$Query(new String[] {
            Contacts.DISPLAY_NAME,
            Phone.NUMBER,
            Phone.TYPE,
            Phone.LABEL,
            Phone._ID,
            Phone.CONTACT_ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME_SOURCE,
            Contacts.LOOKUP_KEY
    }, Phone.CONTENT_FILTER_URI);

    private Queries() {
    }
}
