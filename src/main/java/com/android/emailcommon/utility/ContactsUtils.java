/*
 * Turns contact-picker results into lists of Address objects and launches the picker.
 * queryContactsFromIntent reads either a list of contact URIs or a single data URI from the
 * returned intent and hands a selection to queryContacts. queryContacts reads email, display name
 * and alternative name from the contacts provider. pickContact starts a custom pick action first
 * and falls back to the standard email picker, passing the caller's request code, which
 * queryContactsFromIntent later checks for the value 2.
 */
package com.android.emailcommon.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.emailcommon.mail.Address;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtils {

    /**
     * Column order matters: queryContacts reads these by index 0, 1 and 2.
     */
    private static final String[] PROJECTION = new String[] {
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_ALTERNATIVE};

    /**
     * Returns null for a null intent, for more than 800 URIs, or when neither URI source is
     * present; otherwise returns the query's list.
     */
    public static List queryContactsFromIntent(Activity activity, Intent intent, int requestCode) {
        if (intent == null) {
            return null;
        }

        List contacts = null;

        List<Uri> uriData = intent.getParcelableArrayListExtra("UriData");

        // The multi-URI path is taken only when requestCode is 2 and "UriData" is non-empty; every
        // other case falls back to intent.getData().
        if (uriData != null && !uriData.isEmpty() && requestCode == 2) {
            int N = uriData.size();
            if (N <= 800) {
                StringBuilder stringBuilder = new StringBuilder();
                String idStr = ContactsContract.Contacts._ID;
                String idsClause = stringBuilder.append(idStr).append(" IN (").toString();
                stringBuilder = new StringBuilder(idsClause);
                String[] idArray = new String[N];

                for (int i = 0; i < N; ++i) {
                    stringBuilder.append("?");
                    if (i < N - 1) {
                        stringBuilder.append(",");
                    }

                    Uri uri = uriData.get(i);
                    List<String> uriPathSegments = uri.getPathSegments();
                    String contactId = uriPathSegments.get(1);
                    idArray[i] = contactId;
                }

                stringBuilder.append(")");
                String param = stringBuilder.toString();
                contacts = queryContacts(activity, ContactsContract.Data.CONTENT_URI, param, idArray);
            }
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                contacts = queryContacts(activity, uri, null, null);
            }
        }

        return contacts;
    }

    /**
     * Builds one Address per row, with the display name falling back to the alternative name and
     * then to the email itself. Returns an empty list when the cursor is null or has no rows.
     */
    public static List queryContacts(Activity activity, Uri uri, String contactIds, String[] selectionArgs) {
        List contacts = new ArrayList();

        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(uri, PROJECTION, contactIds, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String email = cursor.getString(0);
                        String displayName = cursor.getString(1);
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = cursor.getString(2);
                        }
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = new String(email);
                        }

                        Address address = new Address(email, displayName);
                        contacts.add(address);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contacts;
    }

    /**
     * Tries the custom action first, with a 250-address limit and an email-display flag in the
     * bundle. If no activity handles it, retries with the standard PICK action for email rows; any
     * failure there is dropped, so nothing opens.
     */
    public static void pickContact(Activity activity, int requestCode) {
        Intent intent = new Intent("com.teltario.CONTACT_PICK1");
        Bundle bundle = new Bundle();
        bundle.putBoolean("bDisplayEmail", true);
        intent.putExtra("EMAIL_MAX_SELECTABLE_SIZE", 250);
        intent.putExtra("bundle", bundle);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException exception) {
            try {
                Intent intent2 = new Intent("android.intent.action.PICK");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.setType("vnd.android.cursor.dir/email_v2");
                activity.startActivityForResult(intent2, requestCode);
            } catch (Exception ignored) {}
        }
    }
}
