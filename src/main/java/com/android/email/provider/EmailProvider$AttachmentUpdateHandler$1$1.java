/*
 * Runs a drained batch off the handler thread. For each queued bean it loads the attachment by id
 * and overwrites its in-memory flags with the queued value. The whole list then goes to
 * AttachmentDownloadService.attachmentsChanged in a single call.
 */
package com.android.email.provider;

import com.android.email.service.AttachmentDownloadService;
import com.android.emailcommon.provider.EmailContent$Attachment;

import java.util.ArrayList;

class EmailProvider$AttachmentUpdateHandler$1$1 implements Runnable {
        final EmailProvider$AttachmentUpdateHandler$1 outerHandler;
        final ArrayList attBeans;

        EmailProvider$AttachmentUpdateHandler$1$1(EmailProvider$AttachmentUpdateHandler$1 handler, ArrayList arraylist) {
            outerHandler = handler;
            attBeans = arraylist;
        }

        public void run() {
            ArrayList arraylist = new ArrayList();
            for (EmailProvider$AttBean attbean : (ArrayList<EmailProvider$AttBean>) attBeans) {
                EmailContent$Attachment attachment =
                        EmailContent$Attachment.findById(outerHandler.updateHandler.mContext, attbean.mId);
                // Ids with no stored attachment are dropped. An id queued twice yields two
                // entries, each carrying its own flags.
                if (attachment != null) {
                    attachment.mFlags = attbean.mFlags;
                    arraylist.add(attachment);
                }
            }

            AttachmentDownloadService.attachmentsChanged(outerHandler.updateHandler.mContext, arraylist);
        }
    }
