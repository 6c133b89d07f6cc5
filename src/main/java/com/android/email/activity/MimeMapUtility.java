package com.android.email.activity;

import com.android.email.R;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Picks the icon an attachment shows from its mime type. Images get attachment_text, the
 * placeholder that AttachmentItemIcon replaces with the decoded thumbnail; every other type gets
 * attachment_other.
 */
public class MimeMapUtility {
    public static int getIconResource(File file) {
        return getIconResourceForMimeType(URLConnection.guessContentTypeFromName(file.getName()));
    }

    public static int getIconResourceForMimeType(String mimeType) {
        if (mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/")) {
            return R.drawable.attachment_text;
        }
        return R.drawable.attachment_other;
    }
}
