/*
 * Background decode loop for AttachmentItemIcon. It pops requests from the shared stack under the
 * owner's mLock, so the newest request is decoded first. It decodes each request outside the lock
 * and posts successes to the owner's Handler with what 0, where MsgLoop caches the result and
 * shows it. When the loop finds the stack empty, it clears owner.decodeThread under the same lock
 * and exits. The next startDecodeLocked call therefore starts a new thread.
 */
package com.android.email.activity;

import android.graphics.Bitmap;
import android.os.Message;

import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.utility.AttachmentUtilities;

import java.io.ByteArrayOutputStream;

class AttachmentItemIcon$IconRunnable implements Runnable {
    private final AttachmentItemIcon owner;
    private AttachmentItemIcon$WaitingStack waitingStack;


    public AttachmentItemIcon$IconRunnable(final AttachmentItemIcon thumbnail, final AttachmentItemIcon$WaitingStack waitingStack) {
        this.owner = thumbnail;
        this.waitingStack = waitingStack;
    }


    @Override
    public void run() {
        while (true) {
            AttachmentItemIcon$Icon icon = null;
            // The empty check and the clearing of decodeThread happen in the same mLock block that
            // setIcon uses for push plus startDecodeLocked. A newly pushed icon is therefore
            // either popped by this thread or starts a new one.
            synchronized (owner.mLock) {
                if (waitingStack.empty()) {
                    owner.decodeThread = null;
                    EmailLog.d("AttachmentItemIcon", "exit thread");
                    break;
                } else {
                    icon = waitingStack.pop();
                    EmailLog.d("AttachmentItemIcon", "pop from thread");
                }
            }
            // Only requests whose mime icon is the text drawable, or 0, are decoded. Any other
            // request is posted only if its bitmap was already set.
            if (icon.mimeIcon == R.drawable.attachment_text || icon.mimeIcon == 0) {
                // The source is decoded and cropped to a square of at most 66 pixels per side, and
                // a null result means no thumbnail could be produced.
                Bitmap bitmap = owner.getIcon(icon.file.getAbsolutePath(),
                        66);
                bitmap = AttachmentUtilities.adjustThumbnail(bitmap, icon.file.getAbsolutePath());
                // If the bitmap is null, icon.bitmap stays unset, nothing is posted, and the view
                // keeps the mime icon that setIcon already applied.
                if (bitmap != null) {
                    icon.bitmap = bitmap;
                    try {
                        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
                        outstr.close();
                    } catch (Exception ex) {
                        EmailLog.e("AttachmentItemIcon", "Save bitmap error:" + ex);
                    }
                } else {
                    EmailLog.d("AttachmentItemIcon", "Fail to generate thumbnail, use default icon");
                }
            }
            // Message what 0 carries the icon as its obj. MsgLoop reads the bitmap, file and view
            // from it.
            if (icon.bitmap != null) {
                Message msg = owner.mHandler.obtainMessage(0, icon);
                owner.mHandler.sendMessage(msg);
            }
        }
    }
}
