package com.android.email.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The photo viewer's provider: a message's downloaded images, and one image's file. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewProviderTest {
    Context mContext = RuntimeEnvironment.getApplication();

    long attach(long messageId, String name, String mimeType, byte[] content) throws Exception {
        EmailContent$Attachment att = new EmailContent$Attachment();
        att.mMessageKey = messageId;
        att.mFileName = name;
        att.mMimeType = mimeType;
        if (content != null) {
            // downloaded: its file is here
            File file = new File(mContext.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
            att.mFilePath = file.getPath();
        }
        att.save(mContext);
        return att.mId;
    }

    @Test
    public void listsTheDownloadedImagesOfAMessageAndOpensOne() throws Exception {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        EmailContent$Message msg = new EmailContent$Message();
        msg.mSubject = "Holiday";
        msg.save(mContext);
        byte[] beach = {1, 2, 3, 4};
        long photo = attach(msg.mId, "beach.jpg", "image/jpeg", beach);
        attach(msg.mId, "notes.txt", "text/plain", new byte[] {5});
        attach(msg.mId, "later.png", "image/png", null);

        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Uri.parse("content://com.teltario.email.photoviewprovider/photos_in_msg/" + msg.mId),
                null, null, null, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(4));
        }
        c.close();
        Uri uri = Uri.parse("content://com.teltario.email.photoviewprovider/photo/" + photo);
        assertEquals("[" + uri + " beach.jpg image/jpeg]", rows.toString());

        try (InputStream in = resolver.openInputStream(uri)) {
            byte[] read = new byte[8];
            assertEquals(4, in.read(read));
            assertArrayEquals(beach, java.util.Arrays.copyOf(read, 4));
        }
    }
}
