/*
 * Supplies the dropdown of a recipient field: runQueryOnBackgroundThread asks the contacts email
 * filter for the typed text, bindView draws each row, and convertToString gives the text put into
 * the field when a row is picked. onAccountSelected stores an account that each later query passes
 * along, and close drops the current rows.
 */
package com.android.email;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.email.chips.AccountSpecifier;
import com.android.emailcommon.mail.Address;

/**
 * Plain address suggestions for a recipient field: the contacts whose name or address starts with
 * the typed text, each row "Name <address>".
 */
public class EmailAddressAdapter extends ResourceCursorAdapter implements AccountSpecifier {
    /**
     * The order is fixed: convertToString and bindView read index 1 as the display name and index
     * 2 as the address.
     */
    private static final String[] PROJECTION = {Email._ID, Contacts.DISPLAY_NAME, Email.DATA};
    private Account mAccount;

    public EmailAddressAdapter(Context context) {
        // Flags 0 means the adapter neither registers a content observer nor requeries by itself;
        // rows come only from filter queries.
        super(context, android.R.layout.simple_dropdown_item_1line, null, 0);
    }

    @Override
    public void onAccountSelected(Account account) {
        mAccount = account;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String filter = constraint == null ? "" : constraint.toString();
        // Uri.encode makes the typed text a single path segment, so "a/b" becomes "a%2Fb"; a null
        // constraint becomes an empty segment.
        Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(filter));
        // With no account chosen the query is the bare filter; otherwise the account's name and
        // type go along as query parameters.
        if (mAccount != null) {
            uri = uri.buildUpon().appendQueryParameter("name_for_primary_account", mAccount.name)
                    .appendQueryParameter("type_for_primary_account", mAccount.type).build();
        }
        return mContext.getContentResolver().query(uri, PROJECTION, null, null, null);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Address takes the address first and the name second, hence index 2 before index 1;
        // toHeader gives the text written into the field.
        return new Address(cursor.getString(2), cursor.getString(1)).toHeader();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(new Address(cursor.getString(2), cursor.getString(1)).toFriendly()
                + " <" + cursor.getString(2) + ">");
    }

    /** Lets go of the current suggestions. */
    public void close() {
        // CursorAdapter.changeCursor closes the old cursor, so the rows cannot be read after this.
        changeCursor(null);
    }
}
