/*
 * Gives the shared Folder code POP3 uids: getUid asks the POP3 folder for a message's UIDL, and
 * findMessage compares that UIDL with each message in turn.
 */
package com.android.email.mail.store;

import com.android.emailcommon.mail.Folder;

import org.eclipse.angus.mail.pop3.POP3Folder;

/**
 * The POP3 inbox: uids are the server's UIDL strings, found by walking the open folder.
 */
class Pop3Folder extends Folder {

    Pop3Folder(jakarta.mail.Folder folder) {
        super(folder);
    }

    @Override
    protected String getUid(jakarta.mail.Message message) throws jakarta.mail.MessagingException {
        return ((POP3Folder) mFolder).getUID(message);
    }

    @Override
    protected jakarta.mail.Message findMessage(String uid) throws jakarta.mail.MessagingException {
        // Scans message numbers 1 to count and returns null when no message has that UIDL.
        int count = mFolder.getMessageCount();
        for (int i = 1; i <= count; i++) {
            jakarta.mail.Message m = mFolder.getMessage(i);
            if (uid.equals(getUid(m))) {
                return m;
            }
        }
        return null;
    }
}
