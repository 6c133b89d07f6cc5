/*
 * Writes a 400 by 100 PNG to a temp file and hands it to AttachmentItemIcon with an ImageView. It
 * then polls for up to five seconds, sleeping and idling the main looper, until the view holds a
 * bitmap drawable, and checks the thumbnail's size.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** An image attached in compose shows a thumbnail decoded off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentItemIconTest {

    @Test
    public void imageAttachmentGetsThumbnail() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A wide image whose shorter side is 100 pixels; quality 100 is ignored for PNG, which
            // is lossless.
            Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(activity);
        new AttachmentItemIcon(activity).setIcon(file, view);
        long end = System.currentTimeMillis() + 5000;
        // Sleeping lets the background decode run, and idling the main looper delivers its result
        // to the view.
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails if the five seconds ran out before a decoded image reached the view.
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        // The full 66 pixel square, sampled from the shorter side
        Bitmap thumb = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(66, thumb.getWidth());
        assertEquals(66, thumb.getHeight());
        file.delete();
    }
}
