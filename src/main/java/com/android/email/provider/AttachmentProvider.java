/*
 * Looks up an attachment row by the id in the URI's second path segment. getType then answers with
 * that row's MIME type, and openFile opens the row's saved file read-only. query, insert, update
 * and delete return null or 0.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.emailcommon.provider.EmailContent$Attachment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the content of downloaded attachments under AttachmentUtilities.CONTENT_URI
 * (content://com.teltario.email.attachmentprovider/<account id>/<attachment id>), so that the app
 * that views one reads it through the grant of the intent that opens it.
 */
public class AttachmentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private EmailContent$Attachment attachment(Uri uri) {
        // For .../5/42 the segments are ["5", "42"], so row 42 is loaded and the account id 5 is
        // not used; a URI with fewer than two segments or a non-numeric id throws here.
        return EmailContent$Attachment.findById(getContext(),
                Long.parseLong(uri.getPathSegments().get(1)));
    }

    @Override
    public String getType(Uri uri) {
        EmailContent$Attachment attachment = attachment(uri);
        return attachment == null ? null : attachment.mMimeType;
    }

    /** The file the download saved (MessageSync.saveAttachmentContent), read only. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        EmailContent$Attachment attachment = attachment(uri);
        // A missing row and a row whose content was never saved fail the same way, and the mode
        // asked for is ignored.
        if (attachment == null || attachment.mFilePath == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(attachment.mFilePath),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // No cursor is served, so callers get only the type and the file's content.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
