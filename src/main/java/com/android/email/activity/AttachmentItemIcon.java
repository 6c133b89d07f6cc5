/*
 * Shows attachment icons and loads image thumbnails without blocking the caller. setIcon first
 * sets the mime-type icon. For files mapped to the text icon, it then either reuses a cached
 * bitmap whose stored modification time still matches, or queues a request and ensures one
 * low-priority decode thread is running. That thread calls getIcon, which tries the EXIF thumbnail
 * before a sampled decode of the whole file and then crops the result to a centred square. MsgLoop
 * caches the bitmap and sets it on the view. mLock guards the request stack and decodeThread. The
 * class monitor guards the 128-entry LRU bitmap cache. setIcon takes the class monitor before
 * mLock.
 */
package com.android.email.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Handler;
import android.widget.ImageView;

import com.android.email.R;
import com.android.email.utils.EmailLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentItemIcon {
    /**
     * Guards waitingStack and decodeThread, which are shared with IconRunnable and MsgLoop.
     */
    final Object mLock = new Object();
    /**
     * Keyed by absolute file path, with CacheItem values. It is accessed only under the
     * AttachmentItemIcon.class monitor, which all instances share.
     */
    LinkedHashMap bitmapCache;
    ContentResolver contentResolver;
    /**
     * This field is non-null while a worker may still pop requests. The worker sets it back to
     * null when it finds the stack empty.
     */
    Thread decodeThread = null;
    Handler mHandler;
    private Context mContext;
    private AttachmentItemIcon$WaitingStack waitingStack;

    private static Bitmap scaleBitmap(final Bitmap bitmap, final float scale, final boolean recycle) {
        // Both sides are multiplied by the scale and rounded, so 400x300 at 0.25 becomes 100x75.
        // If the rounded size equals the current size, the input is returned untouched and is not
        // recycled.
        Bitmap result = bitmap;
        final int newWidth = Math.round(bitmap.getWidth() * scale);
        final int newHeight = Math.round(bitmap.getHeight() * scale);
        if (newWidth != bitmap.getWidth() || newHeight != bitmap.getHeight()) {
            final Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight,
                    getConfigOrDefault(bitmap));
            final Canvas canvas = new Canvas(resizedBitmap);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            if (recycle) {
                bitmap.recycle();
            }
            result = resizedBitmap;
        }
        return result;
    }

    private static Bitmap scaleBitmapDown(final Bitmap bitmap, final int maxPixels,
                                          final boolean recycle) {
        Bitmap result = bitmap;
        // Scale is the larger of the two ratios, so the shorter side lands on maxPixels. At 66, a
        // 264x200 bitmap gives 0.25 and 0.33 and scales to 87x66.
        final float targetWidth = maxPixels / (float) bitmap.getWidth();
        final float targetHeight = maxPixels / (float) bitmap.getHeight();
        final float scale = Math.max(targetWidth, targetHeight);
        // Scaling happens only when the bitmap is at least twice the target. A 120x100 bitmap
        // gives 0.66 and is returned as is.
        if (scale <= 0.5f) {
            result = scaleBitmap(bitmap, scale, recycle);
        }
        return result;
    }

    private static Bitmap decodeFileDescriptorSampled(final FileDescriptor fd, BitmapFactory.Options options,
                                                      final int maxPixels) {
        Bitmap bitmap = null;
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        // The first pass reads only dimensions, which feed the sample size for the real decode.
        // The options object passed in is modified.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth,
                options.outHeight, maxPixels);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
        // The sampled result is reduced further so its short side reaches about maxPixels. Then
        // any bitmap without a config is converted to ARGB_8888.
        return ensureArgbConfig(scaleBitmapDown(bitmap, maxPixels, true));
    }

    private static Bitmap decodeFile(final String path, BitmapFactory.Options options, int maxPixels) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        // Any failure is logged and null is returned, and the finally block closes the stream in
        // every case.
        try {
            fis = new FileInputStream(path);
            FileDescriptor fd = fis.getFD();
            bitmap = decodeFileDescriptorSampled(fd, options, maxPixels);
        } catch (Exception e) {
            EmailLog.w("AttachmentItemIcon", "requestDecode() failed for file " + path, e);
        } finally {
            closeQuietly(fis);
        }
        return bitmap;
    }

    private static Bitmap decodeByteArraySampled(final byte[] bytes, BitmapFactory.Options options,
                                                 final int maxPixels) {
        Bitmap bitmap = null;
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // An embedded thumbnail is decoded only if both sides are at least maxPixels. Anything
        // smaller returns null, which makes decodeThumbnail fall back to the full file.
        if (options.outWidth >= maxPixels && options.outHeight >= maxPixels) {
            // A 160x120 thumbnail at 66 gives ratio min(2, 1) = 1, so it decodes at full size and
            // getIcon's crop does the shrinking.
            options.inSampleSize = calculateInSampleSize(options.outWidth,
                    options.outHeight, maxPixels);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return ensureArgbConfig(bitmap);
        }
        return null;
    }

    private static void closeQuietly(final Closeable resource) {
        // Close failures of any Throwable are logged and swallowed, so cleanup cannot replace the
        // real result.
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Throwable t) {
            EmailLog.w("AttachmentItemIcon", "close fail", t);
        }
    }

    private static int floorPowerOfTwo(final int value) {
        if (value <= 0) {
            throw new IllegalArgumentException();
        }
        // Keeps only the top set bit, so 6 becomes 4 and 8 stays 8. Values of zero or below are
        // rejected.
        return Integer.highestOneBit(value);
    }

    private static Bitmap cropCenterSquare(final Bitmap bitmap, final int size,
                                           final boolean recycle) {
        // The square's side is the smaller of size and the shorter edge. The larger ratio makes
        // the shorter edge fill the square, and the overflow on the longer edge is split evenly on
        // both sides.
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int d = Math.min(w, h);
        Bitmap result = bitmap;
        // For 100x66 at size 66, max is 66 and scale is 1. The canvas shifts left by 17, keeping
        // the middle 66 columns. A square input no larger than size is returned unchanged.
        if (w != h || d > size) {
            final int max = Math.min(size, d);
            final float scaleX = max / (float) bitmap.getWidth();
            final float scaleY = max / (float) bitmap.getHeight();
            final float scale = Math.max(scaleX, scaleY);
            final Bitmap resultBitmap = Bitmap.createBitmap(max, max,
                    getConfigOrDefault(bitmap));
            final int scaledWidth = Math.round(bitmap.getWidth() * scale);
            final int scaledHeight = Math.round(bitmap.getHeight() * scale);
            final Canvas canvas = new Canvas(resultBitmap);
            canvas.translate((max - scaledWidth) / 2.0f, (max - scaledHeight) / 2.0f);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            if (recycle) {
                bitmap.recycle();
            }
            result = resultBitmap;
        }
        return result;
    }

    private static Bitmap ensureArgbConfig(final Bitmap bitmap) {
        Bitmap result = bitmap;
        // A null config means the decoded format has no Bitmap.Config. Such a bitmap is copied to
        // ARGB_8888 and the original is recycled. A null bitmap passes through.
        if (result != null && result.getConfig() == null) {
            result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.recycle();
        }
        return result;
    }

    private static Bitmap.Config getConfigOrDefault(final Bitmap src) {
        Bitmap.Config config = src.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }


    final void startDecodeLocked() {
        // The caller must hold mLock, because decodeThread and waitingStack are read and replaced
        // here.
        EmailLog.d("AttachmentItemIcon", "startDecodeLocked, mDecodeThread:" + decodeThread + " empty:" + waitingStack.empty());
        // At most one worker is started while decodeThread is set. Priority 1 is
        // Thread.MIN_PRIORITY.
        if (decodeThread == null) {
            EmailLog.d("AttachmentItemIcon", "create thread");
            AttachmentItemIcon$IconRunnable runnable = new AttachmentItemIcon$IconRunnable(this, waitingStack);
            decodeThread = new Thread(runnable);
            decodeThread.setName("Icon-Thread");
            decodeThread.setPriority(1);
            decodeThread.start();
        }
    }

    final Bitmap getIcon(String originPath, int maxPixels) {
        // This runs on the decode thread. A null return tells IconRunnable to keep the default
        // icon.
        Bitmap bitmap = null;

        bitmap = decodeThumbnail(originPath, maxPixels);

        if (bitmap == null) {
            return null;//Fail to generate thumbnail
        }
        // Recycling is allowed here because the decoded bitmap is a private intermediate that no
        // one else references.
        bitmap = cropCenterSquare(bitmap, maxPixels, true);
        return bitmap;
    }

    private Bitmap decodeThumbnail(String originPath, int maxPixels) {
        // One options object serves both attempts. Each sampled decode sets inJustDecodeBounds and
        // inSampleSize afresh, so values left from the EXIF attempt do not carry over.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        byte[] thumb = null;
        // The ExifInterface constructor can throw for unreadable files. That failure is only
        // logged, and the code moves on to a full decode.
        try {
            ExifInterface exifInterface = new ExifInterface(originPath);
            if (exifInterface != null) {
                thumb = exifInterface.getThumbnail();
            }
        } catch (Throwable t) {
            EmailLog.w("AttachmentItemIcon", "fail to get exif thumb", t);
        }

        if (thumb != null) {
            bitmap = decodeByteArraySampled(thumb, options, maxPixels);
            if (bitmap != null) {
                return bitmap;
            }
        }
        bitmap = decodeFile(originPath, options, maxPixels);
        return bitmap;
    }

    /**
     * Ratios up to 8 round down to a power of two and larger ones to a multiple of 8. E.g. 500x300
     * at 66 gives ratio 4 and size 4; 4000x3000 gives ratio 45 and size 40.
     */
    private static int calculateInSampleSize(final int width, final int height, final int maxPixels) {
        // The result is 1 unless both sides are at least twice maxPixels. For 120x100 at 66 the
        // ratio is min(1, 1) = 1.
        int sampleSize = 1;
        final int scale = Math.min(width / maxPixels, height / maxPixels);
        if (scale > 1) {
            if (scale <= 8) {
                sampleSize = floorPowerOfTwo(scale);
            } else {
                sampleSize = scale / 8 * 8;
            }
        }
        return sampleSize;
    }

    public AttachmentItemIcon(Context context) {
        // The Handler binds to the constructing thread's Looper. MsgLoop sets bitmaps on
        // ImageViews, so that thread must be one allowed to update those views.
        mHandler = new Handler(new AttachmentItemIcon$MsgLoop(this));
        waitingStack = new AttachmentItemIcon$WaitingStack();
        mContext = context;
        contentResolver = mContext.getContentResolver();
        // Access-ordered cache holding at most 128 thumbnails
        bitmapCache = new LinkedHashMap(32, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // Runs after each put. When a put brings the size to 129, the least recently
                // accessed entry is dropped.
                return size() > 128;
            }
        };
    }

    public void setIcon(File file, ImageView imageView) {
        int mimeIcon = MimeMapUtility.getIconResource(file);
        AttachmentItemIcon$Icon icon = null;
        // Only files mapped to the text icon go through the cache and decode path. Every other
        // file gets its mime icon directly.
        if (mimeIcon == R.drawable.attachment_text) {
            EmailLog.d("AttachmentItemIcon", "setIcon, path:" + file.getAbsolutePath());
            synchronized (AttachmentItemIcon.class) {
                AttachmentItemIcon$CacheItem item = (AttachmentItemIcon$CacheItem) bitmapCache.get(file.getAbsolutePath());
                // A cached bitmap is reused only if the file's modification time still matches. A
                // changed file is decoded again and its new entry replaces the old one.
                if (item != null && item.bitmap != null && item.time == file.lastModified()) {
                    imageView.setImageBitmap(item.bitmap);
                } else {
                    imageView.setImageResource(mimeIcon);
                    icon = new AttachmentItemIcon$Icon();
                    icon.file = file;
                    icon.imageView = imageView;
                    icon.mimeIcon = mimeIcon;
                    // mLock is taken inside the class monitor. Every other site in the shown code
                    // holds only one of the two locks, so this is the only nesting order.
                    synchronized (mLock) {
                        waitingStack.push(icon);
                        startDecodeLocked();
                    }
                }
            }
        } else {
            imageView.setImageResource(mimeIcon);
        }
    }

    public void setIconForMimeType(String mimeType, ImageView imageView) {
        // No thumbnail is attempted. The icon comes only from the mime type.
        int resourceId = MimeMapUtility.getIconResourceForMimeType(mimeType);
        imageView.setImageResource(resourceId);
    }

    public void clearCache() {
        // Pending decodes are not cancelled, so results posted after the clear add entries again.
        synchronized (AttachmentItemIcon.class) {
            if (bitmapCache != null) {
                bitmapCache.clear();
            }
        }
    }

}
