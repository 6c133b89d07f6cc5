package com.android.email.service;

import com.android.email.Controller$Result;
import com.android.emailcommon.mail.MessagingException;

/**
 * Ends the service's record of a download when the Controller reports it done or failed.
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
            service.stopIfIdle();
        }
    }
}
