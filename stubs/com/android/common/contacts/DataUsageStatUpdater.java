// Stand-in for the Android common library's com.android.common.contacts.DataUsageStatUpdater (not
// served): tells the contacts provider that the e-mail addresses in some RFC 822 address texts were
// just used, so that they rank higher as suggestions. a(...) is the name its caller uses.
package com.android.common.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataUsageStatUpdater {
    private final Context mContext;

    public DataUsageStatUpdater(Context context) {
        mContext = context;
    }

    /**
     * Counts a long-text use (an e-mail) of every contact e-mail address found in the texts.
     * Returns whether the provider took the update.
     */
    public boolean a(Collection<? extends CharSequence> texts) {
        Set<String> addresses = new LinkedHashSet<String>();
        for (CharSequence text : texts) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(text)) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    addresses.add(token.getAddress());
                }
            }
        }
        if (addresses.isEmpty()) {
            return false;
        }
        StringBuilder selection = new StringBuilder(ContactsContract.CommonDataKinds.Email.ADDRESS).append(" IN (");
        for (int i = 0; i < addresses.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(')');
        List<String> dataIds = new ArrayList<String>();
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Email._ID}, selection.toString(),
                addresses.toArray(new String[addresses.size()]), null);
        if (cursor == null) {
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                dataIds.add(Long.toString(cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        if (dataIds.isEmpty()) {
            return false;
        }
        Uri uri = ContactsContract.DataUsageFeedback.FEEDBACK_URI.buildUpon()
                .appendPath(TextUtils.join(",", dataIds))
                .appendQueryParameter(ContactsContract.DataUsageFeedback.USAGE_TYPE,
                        ContactsContract.DataUsageFeedback.USAGE_TYPE_LONG_TEXT)
                .build();
        return mContext.getContentResolver().update(uri, new ContentValues(), null, null) > 0;
    }
}
