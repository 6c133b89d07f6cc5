/*
 * Checks that the sender's contact photo becomes the new-mail notification's large icon. It reuses
 * NotificationControllerTest's fixture and delivery helpers, with device contacts installed.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The sender's contact photo (ContactStatusLoader) on the new-mail notification. */
@RunWith(RobolectricTestRunner.class)
public class SenderPhotoTest {
    final NotificationControllerTest mNotifications = new NotificationControllerTest();

    @Before
    public void setUp() {
        mNotifications.setUp();
        DeviceContacts.install();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO writes a real PNG of the given size with blank pixels, so the contact photo
        // decodes to a bitmap of known shape.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    Bitmap largeIcon() {
        Notification notification = mNotifications.newMailNotification();
        // The large icon is an Icon; loading it as a drawable gives the bitmap whose size is
        // checked.
        return ((BitmapDrawable) notification.getLargeIcon().loadDrawable(mNotifications.mContext)).getBitmap();
    }

    @Test
    public void theNotificationShowsTheSendersContactPhoto() throws Exception {
        // A 300×200 photo has a width-to-height ratio of 1.5, which the scaled icon must keep.
        DeviceContacts.addPhoto(DeviceContacts.addContact("You", "you@example.test"), png(300, 200));
        mNotifications.deliver("Dinner");
        Bitmap photo = largeIcon();
        // the photo's 3:2 shape, at the size the notification gives large icons
        assertEquals(1.5f, photo.getWidth() / (float) photo.getHeight(), 0.05f);
    }
}
