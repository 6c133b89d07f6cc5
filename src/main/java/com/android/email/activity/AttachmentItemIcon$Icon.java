/*
 * Carries one thumbnail request: the source file, its target view, its mime icon and the decoded
 * result.
 */
package com.android.email.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

class AttachmentItemIcon$Icon {
    Bitmap bitmap;
    File file;
    ImageView imageView;
    int mimeIcon;
}
