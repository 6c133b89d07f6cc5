/*
 * Queues attachment downloads with the Controller and stops itself when none is in flight.
 * attachmentsChanged picks the attachments that still need content and starts the service with
 * their ids. onStartCommand asks the Controller to load each one not already in mPending and adds
 * it there. The result callback registered in onCreate removes an id once its download finishes or
 * fails, then calls stopIfIdle; onDestroy unregisters that same callback object.
 */
package com.android.email.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.email.Controller;
import com.android.email.ControllerResultUiThreadWrapper;
import com.android.email.mail.MessageSync;
import com.android.emailcommon.provider.EmailContent$Attachment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Downloads the attachments flagged for download (by the user, or for a forward) through the
 * account's store, one Controller job each, and stops when none is left.
 */
public class AttachmentDownloadService extends Service {
    static final String EXTRA_ATTACHMENT_IDS = "attachment_ids";

    /** Attachments being downloaded. */
    final HashSet<Long> mPending = new HashSet<Long>();
    private Controller mController;
    private ControllerResultUiThreadWrapper mResult;

    /**
     * Told by EmailProvider which attachments had their flags changed: those now flagged for
     * download and without content are handed to the service.
     */
    public static void attachmentsChanged(Context context,
            ArrayList<EmailContent$Attachment> attachments) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (EmailContent$Attachment att : attachments) {
            // Either download flag is enough, but an attachment that already has a content URI is
            // skipped.
            if ((att.mFlags & (MessageSync.FLAG_DOWNLOAD_USER_REQUEST
                    | MessageSync.FLAG_DOWNLOAD_FORWARD)) != 0 && att.mContentUri == null) {
                ids.add(att.mId);
            }
        }
        if (!ids.isEmpty()) {
            // The intent extra is carried as a primitive long[], read back by onStartCommand under
            // the same key.
            long[] array = new long[ids.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ids.get(i);
            }
            context.startService(new Intent(context, AttachmentDownloadService.class)
                    .putExtra(EXTRA_ATTACHMENT_IDS, array));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mController = Controller.getInstance(this);
        mResult = new ControllerResultUiThreadWrapper(new Handler(),
                new AttachmentDownloadService$ControllerResults(this));
        mController.addResultCallback(mResult);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long[] ids = intent == null ? null : intent.getLongArrayExtra(EXTRA_ATTACHMENT_IDS);
        if (ids != null) {
            for (long id : ids) {
                EmailContent$Attachment att = EmailContent$Attachment.findById(this, id);
                // add returns false for an id already in flight, so a repeated start does not load
                // it twice; ids with no row are dropped.
                if (att != null && mPending.add(id)) {
                    mController.loadAttachment(id, att.mMessageKey, att.mAccountKey);
                }
            }
        }
        // With nothing in flight, such as after a null intent or only unknown ids, the service
        // stops here at once; otherwise the result callback stops it when the set empties.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    void stopIfIdle() {
        if (mPending.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The Controller keeps a reference to the registered wrapper until it is removed here.
        mController.removeResultCallback(mResult);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
