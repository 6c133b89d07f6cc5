/*
 * Wraps a Jakarta Mail IMAP folder so that copying and appending report the uid each message gets
 * in the target folder. Both go through IMAPFolder's UID calls, which give back AppendUID entries
 * only where the server supports UIDPLUS; otherwise the reported uid is null.
 */
package com.android.email.mail.store;

import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;

/**
 * An IMAP folder: appending tells the new message's uid where the server supports UIDPLUS.
 */
class ImapFolder extends Folder {

    ImapFolder(jakarta.mail.Folder folder) {
        super(folder);
    }

    @Override
    public String[] copyMessages(String[] uids, Folder destination) throws MessagingException {
        try {
            IMAPFolder folder = (IMAPFolder) mFolder;
            // Has one slot per requested uid, in the same order. A slot stays null when its
            // message isn't found or the server returns no uid for it.
            String[] result = new String[uids.length];
            for (int i = 0; i < uids.length; i++) {
                jakarta.mail.Message m = findMessage(uids[i]);
                if (m == null) {
                    continue;
                }
                // Copies one message at a time so that copied[0] belongs to uids[i]. The
                // destination must be an ImapFolder, because its wrapped folder is the copy
                // target.
                AppendUID[] copied = folder.copyUIDMessages(new jakarta.mail.Message[] { m },
                        ((ImapFolder) destination).mFolder);
                if (copied != null && copied.length > 0 && copied[0] != null) {
                    result[i] = Long.toString(copied[0].uid);
                }
            }
            return result;
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    @Override
    public String appendMessage(MimeMessage message) throws MessagingException {
        try {
            AppendUID[] uids = ((IMAPFolder) mFolder).appendUIDMessages(
                    new jakarta.mail.Message[] { message.getMessage() });
            // Returns null when the server gives no uid.
            return uids != null && uids.length > 0 && uids[0] != null
                    ? Long.toString(uids[0].uid) : null;
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }
}
