/*
 * Looks up the contact an email address belongs to through the contacts provider's email lookup,
 * then reads and decodes that contact's photo; the result holds null whenever any step finds
 * nothing.
 */
package com.android.email.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks up the contact of an email address and its photo.
 */
public class ContactStatusLoader {
    /**
     * Only the contact id is read; it is turned into the contact's URI below.
     */
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID };

    /** The contact of the address, or an empty result when it is nobody's. */
    public static ContactStatusLoader$Result getContactInfo(Context context, String email) {
        ContentResolver resolver = context.getContentResolver();
        // The address is URI-encoded into one path segment of the lookup URI.
        Cursor c = resolver.query(Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
                PROJECTION, null, null, null);
        if (c == null) {
            return new ContactStatusLoader$Result(null);
        }
        Uri contactUri = null;
        try {
            // When several contacts share the address, only the first row is used.
            if (c.moveToFirst()) {
                contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        c.getLong(0));
            }
        } finally {
            c.close();
        }
        Bitmap photo = null;
        if (contactUri != null) {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                    contactUri);
            if (in != null) {
                // decodeStream gives null for data it cannot decode, so the result may still hold
                // no photo.
                photo = BitmapFactory.decodeStream(in);
                try {
                    // A failure to close is ignored, since the bitmap is already decoded.
                    in.close();
                } catch (IOException e) {
                    // the photo is read already
                }
            }
        }
        return new ContactStatusLoader$Result(photo);
    }
}
