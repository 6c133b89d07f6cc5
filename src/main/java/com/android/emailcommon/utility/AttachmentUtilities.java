package com.android.emailcommon.utility;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for attachment data kept outside the database.
 */
public class AttachmentUtilities {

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
}
