/*
 * Read-only content provider that exposes stored image attachments to a photo viewer. query
 * accepts photos_in_msg/<messageId> or photo/<attachmentId> and fills a MatrixCursor in
 * PhotoQuery.PROJECTION order. It adds one row per attachment whose file exists and whose MIME
 * type starts with image/. Each row's uri points back at photo/<id>, so a viewer can open the file
 * through openAssetFile, which opens it read-only. insert, update, delete and getType change
 * nothing.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.email.photoviewer.provider.PhotoContract$PhotoQuery;
import com.android.emailcommon.provider.EmailContent$Attachment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class PhotoViewProvider extends ContentProvider {
    private static final Uri CONTENT_URI =
            Uri.parse("content://com.teltario.email.photoviewprovider");

    public static final Uri PHOTOS_IN_MSG_URI =
            Uri.parse(CONTENT_URI + "/photos_in_msg");

    public static final Uri PHOTO_URI =
            Uri.parse(CONTENT_URI + "/photo");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int PHOTOS_IN_MSG = 1;
    private static final int PHOTO = 2;

    static {
        // # matches one numeric segment, so photos_in_msg/12 matches, while photos_in_msg/abc or a
        // deeper path gets NO_MATCH and query throws.
        URI_MATCHER.addURI("com.teltario.email.photoviewprovider", "photos_in_msg/#", PHOTOS_IN_MSG);
        URI_MATCHER.addURI("com.teltario.email.photoviewprovider", "photo/#", PHOTO);
    }

    private void addPhotosInMessage(MatrixCursor cursor, long messageId) {
        ContentUris.withAppendedId(EmailContent$Attachment.MESSAGE_ID_URI, messageId);
        // Every attachment of the message is checked, and non-images or attachments whose file is
        // missing are skipped.
        for (EmailContent$Attachment att : EmailContent$Attachment.restoreAttachmentsWithMessageId(getContext(), messageId)) {
            if (isViewableImage(att)) {
                addPhotoRow(att, cursor);
            }
        }
    }

    private void addPhotoRow(EmailContent$Attachment attachment, MatrixCursor cursor) {
        // Rechecking here means addPhotoRow adds nothing for a non-viewable attachment, whichever
        // caller uses it.
        if (isViewableImage(attachment)) {
            // For attachment 42 this gives CONTENT_URI + "/photo/42", which URI_MATCHER maps to
            // PHOTO and openAssetFile parses back to 42.
            String uriStr = CONTENT_URI + "/photo/"
                    + attachment.mId;
            // Values follow PROJECTION order: uri, file name, contentUri, an empty thumbnailUri,
            // then the MIME type.
            cursor.newRow().add(uriStr)
                           .add(attachment.mFileName)
                           .add(attachment.mContentUri)
                           .add("")
                           .add(attachment.mMimeType);
        }
    }

    private void addPhoto(MatrixCursor cursor, long contentId) {
        EmailContent$Attachment att = EmailContent$Attachment.findById(getContext(), contentId);
        if (isViewableImage(att)) {
            addPhotoRow(att, cursor);
        }
    }

    private boolean isViewableImage(EmailContent$Attachment attachment) {
        // Lowercasing with Locale.ROOT lets IMAGE/JPEG pass on any device locale; a null path, a
        // missing file or a null MIME type excludes the attachment.
        return attachment != null &&
                attachment.mFilePath != null &&
                new File(attachment.mFilePath).exists() &&
                attachment.mMimeType != null &&
                attachment.mMimeType.toLowerCase(Locale.ROOT).startsWith("image/");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String [] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(PhotoContract$PhotoQuery.PROJECTION);
        switch (URI_MATCHER.match(uri)) {
            case PHOTOS_IN_MSG: {
                // The matcher already ensured digits, but a number too large for a long still
                // throws NumberFormatException.
                long messageId = Long.parseLong(uri.getLastPathSegment());
                addPhotosInMessage(cursor, messageId);
                break;
            }
            case PHOTO: {
                long contentId = Long.parseLong(uri.getLastPathSegment());
                addPhoto(cursor, contentId);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // An unknown id or a non-viewable attachment yields an empty cursor, not null.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        // No URI matching is done here: segment 1 is read as the id, as in photo/<id>, and a
        // non-numeric segment throws NumberFormatException.
        long id = Long.parseLong(uri.getPathSegments().get(1));
        AssetFileDescriptor fd = null;

        EmailContent$Attachment attachment = EmailContent$Attachment.findById(getContext(), id);
        if (isViewableImage(attachment)) {
            // Offset 0 with UNKNOWN_LENGTH exposes the whole file from its start.
            try {
                // the downloaded file itself, not an asset of the app's package
                fd = new AssetFileDescriptor(ParcelFileDescriptor.open(new File(attachment.mFilePath),
                        ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null when the attachment is missing, is not a viewable image, or its file could not be
        // opened.
        return fd;
    }

}
