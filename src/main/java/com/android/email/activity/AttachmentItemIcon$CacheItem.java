/*
 * Pairs a cached thumbnail with its file's last-modified time, which setIcon compares to detect
 * stale entries.
 */
package com.android.email.activity;

import android.graphics.Bitmap;

public class AttachmentItemIcon$CacheItem {
    Bitmap bitmap;
    long time;

    public AttachmentItemIcon$CacheItem(Bitmap bitmap, long time) {
        this.bitmap = null;
        this.time = -1L;
        this.bitmap = bitmap;
        this.time = time;
    }

}
