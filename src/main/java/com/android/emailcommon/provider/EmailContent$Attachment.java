/*
 * Maps one row of the Attachment table to public fields and back. restore copies the 17 projected
 * columns into fields by position, and toContentValues writes the same fields under their column
 * names for an insert or update. The static finders query the ContentResolver and build instances
 * through EmailContent.getContent, which sets mId and then calls restore. Both the constructor and
 * restore set mBaseUri, so save, update and delete in EmailContent act on this table.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A row of the Attachment table: one attachment of a message, with where its data is (a
 * content URI, a file path or the bytes themselves) and its download state in mFlags.
 */
public class EmailContent$Attachment extends EmailContent {
    public static final String TABLE_NAME = "Attachment";

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");
    // Append a message id to get that message's attachments
    public static final Uri MESSAGE_ID_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment/message");

    /**
     * Each index is the position of its column in CONTENT_PROJECTION. A new column must be
     * appended there and given the next index, or restore will read the wrong values.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_FILENAME_COLUMN = 1;
    public static final int CONTENT_MIME_TYPE_COLUMN = 2;
    public static final int CONTENT_SIZE_COLUMN = 3;
    public static final int CONTENT_CONTENT_ID_COLUMN = 4;
    public static final int CONTENT_CONTENT_URI_COLUMN = 5;
    public static final int CONTENT_MESSAGE_ID_COLUMN = 6;
    public static final int CONTENT_LOCATION_COLUMN = 7;
    public static final int CONTENT_ENCODING_COLUMN = 8;
    public static final int CONTENT_CONTENT_COLUMN = 9;
    public static final int CONTENT_FLAGS_COLUMN = 10;
    public static final int CONTENT_CONTENT_BYTES_COLUMN = 11;
    public static final int CONTENT_ACCOUNT_KEY_COLUMN = 12;
    public static final int CONTENT_UI_STATE_COLUMN = 13;
    public static final int CONTENT_UI_DESTINATION_COLUMN = 14;
    public static final int CONTENT_UI_DOWNLOADED_SIZE_COLUMN = 15;
    public static final int CONTENT_FILE_PATH_COLUMN = 16;
    /**
     * restore reads only by index, so any cursor passed to it must be queried with this exact
     * projection in this order.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "fileName", "mimeType", "size", "contentId", "contentUri", "messageKey",
        "location", "encoding", "content", "flags", "content_bytes", "accountKey", "uiState",
        "uiDestination", "uiDownloadedSize", "AEfilePath"
    };

    public String mFileName;
    public String mMimeType;
    public long mSize;
    public String mContentId;
    public String mContentUri;
    public long mMessageKey;
    public String mLocation;
    public String mEncoding;
    public String mContent;
    public int mFlags;
    public byte[] mContentBytes;
    public long mAccountKey;
    public int mUiState;
    public int mUiDestination;
    public int mUiDownloadedSize;
    public String mFilePath;

    public EmailContent$Attachment() {
        // save inserts into mBaseUri, so it has to name this table before the first save.
        mBaseUri = CONTENT_URI;
    }

    /**
     * Returns null when no row has this id. Throws ProviderUnavailableException when the query
     * yields no cursor.
     */
    public static EmailContent$Attachment findById(Context context, long id) {
        return EmailContent.restoreContentWithId(context, EmailContent$Attachment.class,
                CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** The attachments of a message, in id order; empty when it has none. */
    public static EmailContent$Attachment[] restoreAttachmentsWithMessageId(Context context, long messageId) {
        // For message 42, this queries EmailContent.CONTENT_URI + "/attachment/message/42".
        Uri uri = ContentUris.withAppendedId(MESSAGE_ID_URI, messageId);
        Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            // The array is sized from getCount before reading, so the loop fills each slot once. A
            // message with no attachments gives a zero-length array, never null.
            EmailContent$Attachment[] attachments = new EmailContent$Attachment[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                attachments[i] = EmailContent.getContent(c, EmailContent$Attachment.class);
            }
            return attachments;
        } finally {
            // The cursor is closed in finally, so it is released even when getContent throws
            // IllegalStateException.
            c.close();
        }
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        // getContent has already set mId. Setting it again here keeps restore correct when it is
        // called directly on a cursor.
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mFileName = cursor.getString(CONTENT_FILENAME_COLUMN);
        mMimeType = cursor.getString(CONTENT_MIME_TYPE_COLUMN);
        mSize = cursor.getLong(CONTENT_SIZE_COLUMN);
        mContentId = cursor.getString(CONTENT_CONTENT_ID_COLUMN);
        mContentUri = cursor.getString(CONTENT_CONTENT_URI_COLUMN);
        mMessageKey = cursor.getLong(CONTENT_MESSAGE_ID_COLUMN);
        mLocation = cursor.getString(CONTENT_LOCATION_COLUMN);
        mEncoding = cursor.getString(CONTENT_ENCODING_COLUMN);
        mContent = cursor.getString(CONTENT_CONTENT_COLUMN);
        mFlags = cursor.getInt(CONTENT_FLAGS_COLUMN);
        // getBlob returns the stored bytes as they are, or null when the column is null.
        mContentBytes = cursor.getBlob(CONTENT_CONTENT_BYTES_COLUMN);
        mAccountKey = cursor.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
        mUiState = cursor.getInt(CONTENT_UI_STATE_COLUMN);
        mUiDestination = cursor.getInt(CONTENT_UI_DESTINATION_COLUMN);
        mUiDownloadedSize = cursor.getInt(CONTENT_UI_DOWNLOADED_SIZE_COLUMN);
        mFilePath = cursor.getString(CONTENT_FILE_PATH_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out, so an insert lets the provider pick the id that save reads back. An
        // update through getUri leaves the id unchanged.
        ContentValues values = new ContentValues();
        values.put("fileName", mFileName);
        values.put("mimeType", mMimeType);
        values.put("size", mSize);
        values.put("contentId", mContentId);
        values.put("contentUri", mContentUri);
        values.put("messageKey", mMessageKey);
        values.put("location", mLocation);
        values.put("encoding", mEncoding);
        values.put("content", mContent);
        values.put("flags", mFlags);
        values.put("content_bytes", mContentBytes);
        values.put("accountKey", mAccountKey);
        values.put("uiState", mUiState);
        values.put("uiDestination", mUiDestination);
        values.put("uiDownloadedSize", mUiDownloadedSize);
        values.put("AEfilePath", mFilePath);
        return values;
    }
}
