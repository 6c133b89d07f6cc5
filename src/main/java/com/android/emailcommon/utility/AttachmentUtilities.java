package com.android.emailcommon.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for attachment data kept outside the database.
 */
public class AttachmentUtilities {
    /** Where the app's own downloaded attachments are addressed: account id / attachment id. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.email.attachmentprovider");
    /** The types a user may attach to a message. */
    public static final String[] ACCEPTABLE_ATTACHMENT_TYPES = {"*/*"};
    /** The types the app shows without downloading anything more. */
    public static final String[] ACCEPTABLE_ATTACHMENT_VIEW_TYPES = {
        "image/*", "audio/*", "video/*", "text/*", "application/pdf"
    };
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /** True when the attachment's stored content URI still opens (a file that exists, or a
     * content URI its provider serves). */
    public static boolean isContentUriValid(Context context, String contentUri) {
        if (contentUri == null) {
            return false;
        }
        Uri uri = Uri.parse(contentUri);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        try {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (fd == null) {
                return false;
            }
            fd.close();
            return true;
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static Uri getAttachmentUri(long accountId, long attachmentId) {
        return CONTENT_URI.buildUpon().appendPath(Long.toString(accountId))
                .appendPath(Long.toString(attachmentId)).appendPath("RAW").build();
    }

    /** Whether the app may read the content at the URI. */
    public static boolean canAccessUri(Context context, String contentUri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(contentUri));
            if (in == null) {
                return false;
            }
            in.close();
            return true;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The type the provider gives the content, else the one its file name implies. */
    public static String inferMimeType(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        return TextUtils.isEmpty(type) ? inferMimeType(uri.getLastPathSegment(), null) : type;
    }

    /** The given type unless it is empty or generic, else the type the file name's extension implies. */
    public static String inferMimeType(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(mimeType) && !DEFAULT_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            return mimeType;
        }
        String extension = fileName == null ? null : MimeTypeMap.getFileExtensionFromUrl(fileName.replace(' ', '_'));
        String type = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? DEFAULT_MIME_TYPE : type;
    }

    /** The size of the content, or -1 when it can't be told. */
    public static long getFileSize(Uri uri, ContentResolver resolver) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() == null ? -1 : new File(uri.getPath()).length();
        }
        Cursor c = resolver.query(uri, new String[] {OpenableColumns.SIZE}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")) {
            return fd == null ? -1 : fd.getStatSize();
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** The local file behind a content URI, or null when it has none. */
    public static String getFilePath(Context context, String contentUri) {
        if (contentUri == null) {
            return null;
        }
        Uri uri = Uri.parse(contentUri);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Deletes the copy the compose screen made in the app's cache of an attached file. */
    public static void deleteCachedFile(Context context, String contentUri) {
        String path = contentUri == null ? null : Uri.parse(contentUri).getPath();
        File cacheDir = context.getExternalCacheDir();
        if (path != null && cacheDir != null && path.startsWith(cacheDir.getAbsolutePath())) {
            new File(path).delete();
        }
    }

    /** Turns a picture's thumbnail upright, as the file's EXIF orientation says. */
    public static Bitmap adjustThumbnail(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int degrees;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
