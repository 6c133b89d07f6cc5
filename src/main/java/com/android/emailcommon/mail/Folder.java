package com.android.emailcommon.mail;

import com.android.emailcommon.internet.MimeMessage;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.UIDFolder;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import java.util.ArrayList;

/**
 * A mailbox on a server, as a Store hands it out. Messages are named by their server uid; a
 * folder must be opened before its messages are read or changed.
 */
public class Folder {
    protected final jakarta.mail.Folder mFolder;

    public Folder(jakarta.mail.Folder folder) {
        mFolder = folder;
    }

    protected static MessagingException wrap(Exception e) {
        return new MessagingException(e.toString(), e);
    }

    /** The full server path of the folder. */
    public String getName() {
        return mFolder.getFullName();
    }

    public char getSeparator() throws MessagingException {
        try {
            return mFolder.getSeparator();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public boolean exists() throws MessagingException {
        try {
            return mFolder.exists();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** Creates the folder on the server to hold messages; false when the server refuses. */
    public boolean create() throws MessagingException {
        try {
            return mFolder.create(jakarta.mail.Folder.HOLDS_MESSAGES);
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public void open(boolean readWrite) throws MessagingException {
        try {
            if (!mFolder.isOpen()) {
                mFolder.open(readWrite ? jakarta.mail.Folder.READ_WRITE
                        : jakarta.mail.Folder.READ_ONLY);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** Closes the folder; with expunge, messages marked deleted are removed for good. */
    public void close(boolean expunge) {
        try {
            if (mFolder.isOpen()) {
                mFolder.close(expunge);
            }
        } catch (jakarta.mail.MessagingException e) {
            // The connection is gone already; nothing is left to close.
        }
    }

    public int getMessageCount() throws MessagingException {
        try {
            return mFolder.getMessageCount();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** The server's id for a message of this folder. */
    protected String getUid(jakarta.mail.Message message) throws jakarta.mail.MessagingException {
        return Long.toString(((UIDFolder) mFolder).getUID(message));
    }

    /**
     * Messages start to end (1-based, both included, oldest first), with their headers, flags
     * and uids fetched; their contents are read from the server when asked for.
     */
    public MimeMessage[] getMessages(int start, int end) throws MessagingException {
        try {
            if (end < start) {
                return new MimeMessage[0];
            }
            return fetch(mFolder.getMessages(start, end));
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** The uids of every message in the folder. */
    public String[] getUids() throws MessagingException {
        try {
            jakarta.mail.Message[] messages = mFolder.getMessages();
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            mFolder.fetch(messages, fp);
            String[] uids = new String[messages.length];
            for (int i = 0; i < messages.length; i++) {
                uids[i] = getUid(messages[i]);
            }
            return uids;
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** The message with this uid, or null when the server has no such message. */
    public MimeMessage getMessage(String uid) throws MessagingException {
        try {
            jakarta.mail.Message m = findMessage(uid);
            return m == null ? null : new MimeMessage(m, uid);
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /**
     * Messages holding the query: in the sender (criteria 1), the To recipients (2), the subject
     * (3), or any of these and the text (0).
     */
    public MimeMessage[] search(String query, int criteria) throws MessagingException {
        try {
            SearchTerm from = new FromStringTerm(query);
            SearchTerm to = new RecipientStringTerm(jakarta.mail.Message.RecipientType.TO, query);
            SearchTerm subject = new SubjectTerm(query);
            SearchTerm term;
            switch (criteria) {
                case 1: term = from; break;
                case 2: term = to; break;
                case 3: term = subject; break;
                default:
                    term = new OrTerm(new SearchTerm[] { from, to, subject, new BodyTerm(query) });
                    break;
            }
            return fetch(mFolder.search(term));
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    private MimeMessage[] fetch(jakarta.mail.Message[] messages)
            throws jakarta.mail.MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.SIZE);
        fp.add(UIDFolder.FetchProfileItem.UID);
        mFolder.fetch(messages, fp);
        MimeMessage[] result = new MimeMessage[messages.length];
        for (int i = 0; i < messages.length; i++) {
            result[i] = new MimeMessage(messages[i], getUid(messages[i]));
        }
        return result;
    }

    public void setFlag(String[] uids, Flags.Flag flag, boolean value) throws MessagingException {
        try {
            for (jakarta.mail.Message m : find(uids)) {
                m.setFlag(flag, value);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** Marks the messages deleted; they go when the folder is closed with expunge. */
    public void deleteMessages(String[] uids) throws MessagingException {
        setFlag(uids, Flags.Flag.DELETED, true);
    }

    /**
     * Copies the messages into another folder of the same store. Returns the copies' uids, in
     * the order of uids, where the server tells them; else nulls.
     */
    public String[] copyMessages(String[] uids, Folder destination) throws MessagingException {
        try {
            mFolder.copyMessages(find(uids), destination.mFolder);
            return new String[uids.length];
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** Stores a message in this folder (it need not be open) and returns its new uid, or null. */
    public String appendMessage(MimeMessage message) throws MessagingException {
        try {
            mFolder.appendMessages(new jakarta.mail.Message[] { message.getMessage() });
            return null;
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    private jakarta.mail.Message[] find(String[] uids) throws jakarta.mail.MessagingException {
        ArrayList<jakarta.mail.Message> list = new ArrayList<jakarta.mail.Message>();
        for (String uid : uids) {
            jakarta.mail.Message m = findMessage(uid);
            if (m != null) {
                list.add(m);
            }
        }
        return list.toArray(new jakarta.mail.Message[list.size()]);
    }

    protected jakarta.mail.Message findMessage(String uid) throws jakarta.mail.MessagingException {
        return ((UIDFolder) mFolder).getMessageByUID(Long.parseLong(uid));
    }
}
