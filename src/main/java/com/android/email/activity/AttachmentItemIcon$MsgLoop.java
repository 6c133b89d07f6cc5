/*
 * Handler callback that runs on the thread of AttachmentItemIcon's Handler. Message 0 stores a
 * decoded bitmap in the owner's cache, keyed by path with the file's modification time, and sets
 * it on the request's view. Message 1 forgets the current decode thread under mLock and starts a
 * new one. Any other code returns false, so the Handler falls back to its own handleMessage.
 */
package com.android.email.activity;

import android.os.Handler;
import android.os.Message;

class AttachmentItemIcon$MsgLoop implements Handler.Callback {
    final AttachmentItemIcon owner;

    AttachmentItemIcon$MsgLoop(AttachmentItemIcon owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case 0:
                AttachmentItemIcon$Icon data = (AttachmentItemIcon$Icon) msg.obj;
                // The class monitor is the same lock that setIcon and clearCache use for
                // bitmapCache. The access-ordered LinkedHashMap reorders itself even on get, so
                // every access needs the lock.
                synchronized (AttachmentItemIcon.class) {
                    AttachmentItemIcon$CacheItem item = new AttachmentItemIcon$CacheItem(data.bitmap, data.file.lastModified());
                    owner.bitmapCache.put(data.file.getAbsolutePath(), item);
                }
                data.imageView.setImageBitmap(data.bitmap);
                break;
            case 1:
                synchronized (owner.mLock) {
                    // Nulling decodeThread first makes startDecodeLocked create a thread
                    // unconditionally.
                    owner.decodeThread = null;
                    owner.startDecodeLocked();
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

}
