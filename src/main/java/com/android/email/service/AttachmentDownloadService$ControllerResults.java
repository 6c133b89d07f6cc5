package com.android.email.service;

import com.android.email.Controller$Result;
import com.android.email.NotificationController;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent$Attachment;

/**
 * Ends the service's record of a download when the Controller reports it done or failed; a
 * download done is told in a notification.
 */
class AttachmentDownloadService$ControllerResults extends Controller$Result {
    final AttachmentDownloadService service;

    AttachmentDownloadService$ControllerResults(AttachmentDownloadService service) {
        this.service = service;
    }

    @Override
    public void loadAttachmentCallback(MessagingException result, long accountId,
            long messageId, long attachmentId, int progress) {
        if ((result != null || progress == 100) && service.mPending.remove(attachmentId)) {
            EmailContent$Attachment attachment = EmailContent$Attachment.findById(service, attachmentId);
            if (result == null && attachment != null) {
                NotificationController.getInstance(service).notifyAttachmentDownloaded(attachment);
            }
            service.stopIfIdle();
        }
    }
}
