/*
 * Holds one canned reply text and the id of the account that owns it. Rows are read with restore
 * and written back with toContentValues.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A row of the QuickResponse table: a canned reply text of an account.
 */
public class QuickResponse extends EmailContent {
    public static final String TABLE_NAME = "QuickResponse";

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/quickresponse");

    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_QUICK_RESPONSE_COLUMN = 1;
    public static final int CONTENT_ACCOUNT_KEY_COLUMN = 2;
    /**
     * The order must match the CONTENT_*_COLUMN indices that restore reads by.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "quickResponse", "accountKey"
    };

    public String mText;
    public long mAccountKey;

    public QuickResponse() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mText = cursor.getString(CONTENT_QUICK_RESPONSE_COLUMN);
        mAccountKey = cursor.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        // _id is not put; only the text and the owning account key are written.
        ContentValues values = new ContentValues();
        values.put("quickResponse", mText);
        values.put("accountKey", mAccountKey);
        return values;
    }
}
