package com.android.email.mail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.email.mail.store.ImapStore;
import com.android.email.mail.store.Pop3Store;
import com.android.email.provider.RecentSentProvider;
import com.android.email.provider.RecentSentProvider$UpdateOperation;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.android.emailcommon.service.MessageFilter;

import jakarta.mail.Flags;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * Moves mail between EmailProvider and a mail server's Store: synchronizes a mailbox, pushes
 * the local changes of an account, downloads whole messages and attachments, searches, and
 * turns a local message into MIME for sending.
 *
 * Local changes that must reach the server are written through the provider's synced-message
 * uri, which keeps the row as it was (Message_Updates) or as it was deleted (Message_Deletes)
 * until pushLocalChanges has done them on the server.
 */
public class MessageSync {
    /** Messages larger than this are synced with their headers only (loaded partially). */
    static final int MAX_SMALL_MESSAGE_SIZE = 25 * 1024;
    /** The type of the mailbox that holds the results of a server search. */
    public static final int TYPE_SEARCH = 8;
    /** Attachment flags: the user asked for the content (2), or a forward needs it (4). */
    public static final int FLAG_DOWNLOAD_USER_REQUEST = 2;
    public static final int FLAG_DOWNLOAD_FORWARD = 4;

    private static final String[] LOCAL_PROJECTION =
            new String[] { "_id", "syncServerId", "flagRead", "flagFavorite", "mailboxKey" };
    private static final String[] CHANGE_PROJECTION = new String[] { "_id", "syncServerId",
            "mailboxKey", "flagRead", "flagFavorite" };

    public static void updateMessage(Context context, long messageId, ContentValues values,
            boolean synced) {
        Uri base = synced ? EmailContent$Message.SYNCED_CONTENT_URI
                : EmailContent$Message.CONTENT_URI;
        context.getContentResolver().update(ContentUris.withAppendedId(base, messageId), values,
                null, null);
    }

    public static void deleteMessage(Context context, long messageId, boolean synced) {
        Uri base = synced ? EmailContent$Message.SYNCED_CONTENT_URI
                : EmailContent$Message.CONTENT_URI;
        context.getContentResolver().delete(ContentUris.withAppendedId(base, messageId), null,
                null);
    }

    /** The account's mailbox of the type, made (local only, without server folder) if missing. */
    public static long findOrCreateMailbox(Context context, long accountId, int type) {
        long id = Mailbox.findMailboxOfType(context, accountId, type);
        if (id != -1) {
            return id;
        }
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountId;
        mailbox.mType = type;
        mailbox.mDelimiter = '/';
        mailbox.mFlagVisible = type != TYPE_SEARCH;
        switch (type) {
            case 0: mailbox.mDisplayName = "Inbox"; break;
            case 3: mailbox.mDisplayName = "Drafts"; break;
            case 4: mailbox.mDisplayName = "Outbox"; break;
            case 5: mailbox.mDisplayName = "Sent"; break;
            case 6: mailbox.mDisplayName = "Trash"; break;
            case TYPE_SEARCH: mailbox.mDisplayName = "Search"; break;
            default: mailbox.mDisplayName = "Mail"; break;
        }
        if (type == 0) {
            // An inbox is the server's INBOX, which IMAP and POP3 both have.
            mailbox.mServerId = "INBOX";
        }
        mailbox.save(context);
        return mailbox.mId;
    }

    /** The ids of a mailbox's messages, oldest first. */
    public static long[] messageIds(Context context, long mailboxId) {
        return EmailContent.getIds(context, EmailContent$Message.CONTENT_URI, "mailboxKey=?",
                new String[] { Long.toString(mailboxId) }, "_id");
    }

    /** True while an attachment of the message waits for its content to be downloaded. */
    public static boolean hasPendingDownloads(Context context, long messageId) {
        for (EmailContent$Attachment att :
                EmailContent$Attachment.restoreAttachmentsWithMessageId(context, messageId)) {
            if ((att.mFlags & (FLAG_DOWNLOAD_USER_REQUEST | FLAG_DOWNLOAD_FORWARD)) != 0
                    && att.mContentUri == null && att.mContentBytes == null) {
                return true;
            }
        }
        return false;
    }

    public static int downloadNumber(Account account) {
        return account.mDownloadNumber > 0 ? account.mDownloadNumber : 25;
    }

    /** How many of a mailbox's newest server messages are kept here. */
    public static int visibleLimit(Mailbox mailbox, Account account) {
        return mailbox.mVisibleLimit > 0 ? mailbox.mVisibleLimit : downloadNumber(account);
    }

    /**
     * The local message as MIME, with its body and the attachments whose content is here. A
     * message without a Message-ID gets one, which is written back to its row.
     */
    public static MimeMessage toMime(Context context, EmailContent$Message msg)
            throws MessagingException {
        try {
            jakarta.mail.internet.MimeMessage m =
                    new jakarta.mail.internet.MimeMessage(Session.getInstance(new Properties())) {
                @Override
                protected void updateMessageID() throws jakarta.mail.MessagingException {
                    if (getHeader("Message-ID") == null) {
                        super.updateMessageID();
                    }
                }
            };
            String from = msg.mFrom;
            if (from == null) {
                Account account = Account.restoreAccountWithId(context, msg.mAccountKey);
                from = account == null ? null
                        : new Address(account.mEmailAddress, account.mSenderName).toHeader();
            }
            if (from != null) {
                m.setFrom(InternetAddress.parse(from)[0]);
            }
            setRecipients(m, RecipientType.TO, msg.mTo);
            setRecipients(m, RecipientType.CC, msg.mCc);
            setRecipients(m, RecipientType.BCC, msg.mBcc);
            if (msg.mReplyTo != null) {
                m.setReplyTo(InternetAddress.parse(msg.mReplyTo));
            }
            m.setSubject(msg.mSubject == null ? "" : msg.mSubject, "UTF-8");
            m.setSentDate(new Date(msg.mTimeStamp > 0 ? msg.mTimeStamp
                    : System.currentTimeMillis()));
            if (msg.mMessageId != null) {
                m.setHeader("Message-ID", msg.mMessageId);
            }
            if (msg.mImportance != 1) {
                m.setHeader("Importance", msg.mImportance == 2 ? "high" : "low");
            }

            EmailContent$Body body = EmailContent$Body.restoreBodyWithMessageId(context, msg.mId);
            // The new text, the intro compose wrote (From, Sent, To, Subject), then the original.
            String text = body == null ? null
                    : join(join(body.mTextContent, body.mIntroText), body.mTextReply);
            String html = body == null ? null : body.mHtmlContent;
            if (body != null && body.mHtmlReply != null) {
                html = join(join(html != null ? html : toHtml(body.mTextContent),
                        toHtml(body.mIntroText)), body.mHtmlReply);
            }
            MimeBodyPart textPart = new MimeBodyPart();
            if (html != null && text != null) {
                MimeMultipart alt = new MimeMultipart("alternative");
                MimeBodyPart t = new MimeBodyPart();
                t.setText(text, "UTF-8");
                alt.addBodyPart(t);
                MimeBodyPart h = new MimeBodyPart();
                h.setText(html, "UTF-8", "html");
                alt.addBodyPart(h);
                textPart.setContent(alt);
            } else if (html != null) {
                textPart.setText(html, "UTF-8", "html");
            } else {
                textPart.setText(text == null ? "" : text, "UTF-8");
            }

            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(textPart);
            for (EmailContent$Attachment att :
                    EmailContent$Attachment.restoreAttachmentsWithMessageId(context, msg.mId)) {
                byte[] data = attachmentContent(context, att);
                if (data == null) {
                    continue;
                }
                MimeBodyPart p = new MimeBodyPart();
                p.setDataHandler(new jakarta.activation.DataHandler(
                        new jakarta.mail.util.ByteArrayDataSource(data,
                                att.mMimeType == null ? "application/octet-stream" : att.mMimeType)));
                p.setFileName(att.mFileName);
                p.setDisposition(jakarta.mail.Part.ATTACHMENT);
                if (att.mContentId != null) {
                    p.setContentID("<" + att.mContentId + ">");
                }
                mixed.addBodyPart(p);
            }
            if (mixed.getCount() == 1) {
                Object content = textPart.getContent();
                if (content instanceof MimeMultipart) {
                    m.setContent((MimeMultipart) content);
                } else {
                    m.setContent(content, textPart.getContentType());
                }
            } else {
                m.setContent(mixed);
            }
            m.saveChanges();
            if (msg.mMessageId == null) {
                msg.mMessageId = m.getMessageID();
                ContentValues cv = new ContentValues();
                cv.put("messageId", msg.mMessageId);
                updateMessage(context, msg.mId, cv, false);
            }
            return new MimeMessage(m, null);
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw new MessagingException(e.toString(), e);
        }
    }

    private static String toHtml(String text) {
        return text == null ? null : EmailHtmlUtil.textToHtml(text);
    }

    private static String join(String a, String b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a + b;
    }

    private static void setRecipients(jakarta.mail.Message m, RecipientType type, String list)
            throws jakarta.mail.MessagingException {
        if (list != null && list.length() > 0) {
            m.setRecipients(type, InternetAddress.parse(list));
        }
    }

    private static byte[] attachmentContent(Context context, EmailContent$Attachment att)
            throws IOException {
        if (att.mContentBytes != null) {
            return att.mContentBytes;
        }
        if (att.mContentUri == null) {
            return null;
        }
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(att.mContentUri));
        if (in == null) {
            return null;
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** Stores a local message in a mailbox's server folder; the row takes the new uid. */
    public static void appendToServer(Context context, Store store, Mailbox mailbox,
            long messageId) throws MessagingException {
        EmailContent$Message msg = EmailContent$Message.restoreMessageWithId(context, messageId);
        if (msg == null) {
            return;
        }
        Folder folder = store.getFolder(mailbox.mServerId);
        if (!folder.exists()) {
            folder.create();
        }
        String uid = folder.appendMessage(toMime(context, msg));
        if (uid != null) {
            ContentValues cv = new ContentValues();
            cv.put("syncServerId", uid);
            updateMessage(context, messageId, cv, false);
        }
    }

    /**
     * Does on the server what the user did here since the last sync: deletions, moves and read
     * and favorite changes of the account's IMAP messages. Then the records of the changes go.
     * A POP3 server keeps no folders or flags, so there only deletions are done.
     */
    public static void pushLocalChanges(Context context, Store store, long accountId)
            throws MessagingException {
        String[] args = new String[] { Long.toString(accountId) };
        boolean imap = store instanceof ImapStore;
        Cursor c = context.getContentResolver().query(EmailContent$Message.DELETED_CONTENT_URI,
                CHANGE_PROJECTION, "accountKey=?", args, null);
        try {
            while (c.moveToNext()) {
                String uid = c.getString(1);
                Mailbox mailbox = Mailbox.restoreMailboxWithId(context, c.getLong(2));
                // A POP3 message deleted for good goes from the server's only folder too, so
                // that the next sync does not bring it back.
                String path = !imap ? "INBOX" : mailbox == null ? null : mailbox.mServerId;
                if (uid != null && path != null) {
                    Folder folder = store.getFolder(path);
                    folder.open(true);
                    try {
                        folder.deleteMessages(new String[] { uid });
                    } finally {
                        folder.close(true);
                    }
                }
                context.getContentResolver().delete(ContentUris.withAppendedId(
                        EmailContent$Message.DELETED_CONTENT_URI, c.getLong(0)), null, null);
            }
        } finally {
            c.close();
        }
        c = context.getContentResolver().query(EmailContent$Message.UPDATED_CONTENT_URI,
                CHANGE_PROJECTION, "accountKey=?", args, null);
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String uid = c.getString(1);
                Mailbox oldBox = Mailbox.restoreMailboxWithId(context, c.getLong(2));
                EmailContent$Message now = EmailContent$Message.restoreMessageWithId(context, id);
                if (imap && now != null && uid != null && oldBox != null
                        && oldBox.mServerId != null) {
                    pushUpdate(context, store, now, uid, oldBox, c.getInt(3) == 1,
                            c.getInt(4) == 1);
                }
                context.getContentResolver().delete(ContentUris.withAppendedId(
                        EmailContent$Message.UPDATED_CONTENT_URI, id), null, null);
            }
        } finally {
            c.close();
        }
    }

    private static void pushUpdate(Context context, Store store, EmailContent$Message now,
            String uid, Mailbox oldBox, boolean wasRead, boolean wasFavorite)
            throws MessagingException {
        String[] uids = new String[] { uid };
        Folder folder = store.getFolder(oldBox.mServerId);
        folder.open(true);
        boolean expunge = false;
        try {
            if (now.mFlagRead != wasRead) {
                folder.setFlag(uids, Flags.Flag.SEEN, now.mFlagRead);
            }
            if (now.mFlagFavorite != wasFavorite) {
                folder.setFlag(uids, Flags.Flag.FLAGGED, now.mFlagFavorite);
            }
            if (now.mMailboxKey != oldBox.mId) {
                Mailbox newBox = Mailbox.restoreMailboxWithId(context, now.mMailboxKey);
                String newUid = null;
                if (newBox != null && newBox.mServerId != null) {
                    Folder destination = store.getFolder(newBox.mServerId);
                    if (!destination.exists()) {
                        destination.create();
                    }
                    newUid = folder.copyMessages(uids, destination)[0];
                }
                folder.deleteMessages(uids);
                expunge = true;
                if (newUid == null && newBox != null && newBox.mServerId != null) {
                    // The copy's uid is unknown: the destination's next sync brings it in anew.
                    deleteMessage(context, now.mId, false);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("syncServerId", newUid);
                    updateMessage(context, now.mId, cv, false);
                }
            }
        } finally {
            folder.close(expunge);
        }
    }

    /**
     * Brings a mailbox in step with its server folder: its newest messages (as many as the
     * mailbox's visible limit, within its sync window) that are not here are added, read and
     * favorite states follow the server, and messages the server no longer has are removed. The ids of the added messages
     * go into added.
     */
    public static void synchronizeMailbox(Context context, Store store, Mailbox mailbox,
            ArrayList<Long> added) throws MessagingException {
        Account account = Account.restoreAccountWithId(context, mailbox.mAccountKey);
        if (account == null) {
            throw new MessagingException("No account " + mailbox.mAccountKey);
        }
        boolean pop3 = store instanceof Pop3Store;
        Folder folder = store.getFolder(mailbox.mServerId);
        if (!folder.exists()) {
            throw new MessagingException("No folder " + mailbox.mServerId + " on the server");
        }
        folder.open(true);
        try {
            int count = folder.getMessageCount();
            HashSet<String> onServer = new HashSet<String>();
            for (String uid : folder.getUids()) {
                onServer.add(uid);
            }
            // POP3 uids are unique in the whole account, so a message moved to another local
            // mailbox is known there; IMAP uids only within their folder.
            HashMap<String, long[]> local = new HashMap<String, long[]>();
            Cursor c = context.getContentResolver().query(EmailContent$Message.CONTENT_URI,
                    LOCAL_PROJECTION, (pop3 ? "accountKey" : "mailboxKey")
                            + "=? AND syncServerId IS NOT NULL",
                    new String[] { Long.toString(pop3 ? account.mId : mailbox.mId) }, null);
            try {
                while (c.moveToNext()) {
                    local.put(c.getString(1), new long[] { c.getLong(0), c.getInt(2),
                            c.getInt(3), c.getLong(4) });
                }
            } finally {
                c.close();
            }

            int limit = visibleLimit(mailbox, account);
            // The sync window: the inbox's is the account's, as is a mailbox's that has none
            long since = windowStart(mailbox.mType == Mailbox.TYPE_INBOX
                    || mailbox.mSyncLookback == 0 ? account.mSyncLookback : mailbox.mSyncLookback);
            for (MimeMessage m : folder.getMessages(Math.max(1, count - limit + 1), count)) {
                long[] row = local.get(m.getUid());
                if (row == null) {
                    if (m.getSentDate() != 0 && m.getSentDate() < since) {
                        continue;
                    }
                    added.add(saveNew(context, account, mailbox, m, pop3));
                } else if (!pop3) {
                    boolean read = m.isSet(Flags.Flag.SEEN);
                    boolean favorite = m.isSet(Flags.Flag.FLAGGED);
                    if (read != (row[1] == 1) || favorite != (row[2] == 1)) {
                        ContentValues cv = new ContentValues();
                        cv.put("flagRead", read ? 1 : 0);
                        cv.put("flagFavorite", favorite ? 1 : 0);
                        updateMessage(context, row[0], cv, false);
                    }
                }
            }
            for (java.util.Map.Entry<String, long[]> e : local.entrySet()) {
                if (!onServer.contains(e.getKey()) && e.getValue()[3] == mailbox.mId) {
                    deleteMessage(context, e.getValue()[0], false);
                }
            }
        } finally {
            folder.close(false);
        }
        ContentValues cv = new ContentValues();
        cv.put("syncTime", System.currentTimeMillis());
        context.getContentResolver().update(
                ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId), cv, null, null);
    }

    /**
     * The earliest message date a sync window reaches: the lookback codes 1 to 7 are one day,
     * three days, one and two weeks, one, three and six months back from now; the others (all,
     * automatic, unset) reach back to the start (0).
     */
    static long windowStart(int lookback) {
        int[] days = {1, 3, 7, 14, 30, 91, 182};
        return lookback >= 1 && lookback <= days.length
                ? System.currentTimeMillis() - days[lookback - 1] * 24L * 60 * 60 * 1000 : 0;
    }

    private static long saveNew(Context context, Account account, Mailbox mailbox,
            MimeMessage m, boolean pop3) throws MessagingException {
        EmailContent$Message msg = new EmailContent$Message();
        msg.mAccountKey = account.mId;
        msg.mMailboxKey = mailbox.mId;
        msg.mServerId = m.getUid();
        fillHeaders(msg, m);
        // POP3 servers keep no read state.
        msg.mFlagRead = !pop3 && m.isSet(Flags.Flag.SEEN);
        msg.mFlagFavorite = !pop3 && m.isSet(Flags.Flag.FLAGGED);
        if (m.getSize() <= MAX_SMALL_MESSAGE_SIZE) {
            fillContent(msg, m);
            // Loaded completely
            msg.mFlagLoaded = 1;
        } else {
            // Loaded partially: headers only
            msg.mFlagLoaded = 2;
        }
        msg.save(context);
        if (mailbox.mType == Mailbox.TYPE_INBOX || mailbox.mType == Mailbox.TYPE_MAIL) {
            // mail received: its sender is an address used recently
            RecentSentProvider.recordAddresses(context, RecentSentProvider$UpdateOperation.IN, msg.mFrom);
        }
        return msg.mId;
    }

    private static void fillHeaders(EmailContent$Message msg, MimeMessage m)
            throws MessagingException {
        msg.mSubject = m.getSubject();
        // The conversation a message belongs to is its subject without "Re:" and the like.
        msg.mThreadTopic = Utility.stripLeadingLabel(msg.mSubject);
        msg.mFrom = m.getFrom();
        msg.mTo = m.getRecipients(RecipientType.TO);
        msg.mCc = m.getRecipients(RecipientType.CC);
        msg.mBcc = m.getRecipients(RecipientType.BCC);
        msg.mReplyTo = m.getReplyTo();
        Address sender = Address.unpackFirst(msg.mFrom);
        msg.mDisplayName = sender == null ? null : sender.getDisplayName();
        msg.mTimeStamp = m.getSentDate();
        msg.mServerTimeStamp = msg.mTimeStamp;
        msg.mMessageId = m.getMessageId();
    }

    /** Reads the message's text, html and attachment list into msg (not saved). */
    private static void fillContent(EmailContent$Message msg, MimeMessage m)
            throws MessagingException {
        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(m, viewables, attachments);
        String text = null;
        String html = null;
        for (Part p : viewables) {
            if (p.getMimeType().equals("text/html")) {
                html = join(html, MimeUtility.getTextFromPart(p));
            } else {
                text = join(text, MimeUtility.getTextFromPart(p));
            }
        }
        msg.mText = text;
        msg.mHtml = html;
        msg.updateSnippet(text, html);
        msg.mAttachments = new ArrayList<EmailContent$Attachment>();
        for (int i = 0; i < attachments.size(); i++) {
            Part p = attachments.get(i);
            EmailContent$Attachment att = new EmailContent$Attachment();
            att.mFileName = p.getFileName() != null ? p.getFileName() : "attachment" + (i + 1);
            att.mMimeType = p.getMimeType();
            att.mSize = Math.max(0, p.getSize());
            att.mContentId = p.getContentId();
            // The attachment's place among the message's attachments, to find it again on the
            // server.
            att.mLocation = Integer.toString(i);
            att.mAccountKey = msg.mAccountKey;
            msg.mAttachments.add(att);
        }
        msg.mFlagAttachment = attachments.isEmpty() ? 0 : 1;
    }

    private static MimeMessage fetchFromServer(Context context, Store store,
            EmailContent$Message msg, Folder[] opened) throws MessagingException {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, msg.mMailboxKey);
        // Search results keep the folder they were found in.
        String path = msg.mProtocolSearchInfo != null ? msg.mProtocolSearchInfo
                : mailbox == null ? null : mailbox.mServerId;
        if (path == null || msg.mServerId == null) {
            throw new MessagingException("Message " + msg.mId + " is not on the server");
        }
        Folder folder = store.getFolder(path);
        folder.open(false);
        opened[0] = folder;
        MimeMessage m = folder.getMessage(msg.mServerId);
        if (m == null) {
            throw new MessagingException("Message " + msg.mId + " is gone from the server");
        }
        return m;
    }

    /** Downloads the whole of a message: its body and attachment list replace what is here. */
    public static void downloadFullMessage(Context context, Store store, EmailContent$Message msg)
            throws MessagingException {
        Folder[] opened = new Folder[1];
        try {
            MimeMessage m = fetchFromServer(context, store, msg, opened);
            fillContent(msg, m);
        } finally {
            if (opened[0] != null) {
                opened[0].close(false);
            }
        }
        ContentValues body = new ContentValues();
        body.put("textContent", msg.mText);
        body.put("htmlContent", msg.mHtml);
        if (EmailContent$Body.restoreBodyWithMessageId(context, msg.mId) == null) {
            body.put("messageKey", msg.mId);
            context.getContentResolver().insert(EmailContent$Body.CONTENT_URI, body);
        } else {
            EmailContent$Body.updateBodyWithMessageId(context, msg.mId, body);
        }
        context.getContentResolver().delete(EmailContent$Attachment.CONTENT_URI, "messageKey=?",
                new String[] { Long.toString(msg.mId) });
        for (EmailContent$Attachment att : msg.mAttachments) {
            att.mMessageKey = msg.mId;
            att.save(context);
        }
        ContentValues cv = new ContentValues();
        cv.put("flagLoaded", 1);
        cv.put("snippet", msg.mSnippet);
        cv.put("flagAttachment", msg.mFlagAttachment);
        updateMessage(context, msg.mId, cv, false);
    }

    /**
     * Downloads an attachment's content into the app's files; the row takes the file as its
     * content uri and loses its download flags.
     */
    public static void downloadAttachment(Context context, Store store,
            EmailContent$Attachment att) throws MessagingException {
        EmailContent$Message msg = EmailContent$Message.restoreMessageWithId(context,
                att.mMessageKey);
        if (msg != null && msg.mServerId == null && (att.mFlags & FLAG_DOWNLOAD_FORWARD) != 0) {
            // A forward's attachment is fetched from the message forwarded.
            msg = EmailContent$Message.restoreMessageWithId(context,
                    EmailContent$Body.restoreBodySourceKey(context, msg.mId));
        }
        if (msg == null) {
            throw new MessagingException("No message for attachment " + att.mId);
        }
        Folder[] opened = new Folder[1];
        try {
            MimeMessage m = fetchFromServer(context, store, msg, opened);
            ArrayList<Part> viewables = new ArrayList<Part>();
            ArrayList<Part> attachments = new ArrayList<Part>();
            MimeUtility.collectParts(m, viewables, attachments);
            int index = att.mLocation == null ? -1 : Integer.parseInt(att.mLocation);
            if (index < 0 || index >= attachments.size()) {
                throw new MessagingException("Attachment " + att.mId + " is not in the message");
            }
            InputStream in = attachments.get(index).getBody().getInputStream();
            try {
                saveAttachmentContent(context, att, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MessagingException(1, e.toString(), e);
        } finally {
            if (opened[0] != null) {
                opened[0].close(false);
            }
        }
    }

    /**
     * Keeps an attachment's content in the app's files; its row gets the content uri and loses
     * its download flags.
     */
    public static void saveAttachmentContent(Context context, EmailContent$Attachment att,
            InputStream in) throws IOException {
        File dir = new File(context.getFilesDir(), "attachments/" + att.mAccountKey);
        File file = new File(dir, Long.toString(att.mId));
        dir.mkdirs();
        long size;
        OutputStream out = new FileOutputStream(file);
        try {
            size = in.transferTo(out);
        } finally {
            out.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("contentUri", Uri.fromFile(file).toString());
        cv.put("AEfilePath", file.getPath());
        cv.put("size", size);
        cv.put("uiDownloadedSize", size);
        cv.put("flags", att.mFlags & ~(FLAG_DOWNLOAD_USER_REQUEST | FLAG_DOWNLOAD_FORWARD));
        EmailContent$Attachment.update(context, EmailContent$Attachment.CONTENT_URI, att.mId, cv);
    }

    /**
     * Searches a mailbox's server folder for the filter's keyword (in the columns its criteria
     * name) and puts copies of the found messages' headers into the account's search mailbox, in
     * place of earlier results. Returns how many were found.
     */
    public static int searchMailbox(Context context, Store store, Mailbox mailbox,
            MessageFilter filter) throws MessagingException {
        Account account = Account.restoreAccountWithId(context, mailbox.mAccountKey);
        if (account == null) {
            throw new MessagingException("No account " + mailbox.mAccountKey);
        }
        long searchId = findOrCreateMailbox(context, account.mId, TYPE_SEARCH);
        context.getContentResolver().delete(EmailContent$Message.CONTENT_URI, "mailboxKey=?",
                new String[] { Long.toString(searchId) });
        Folder folder = store.getFolder(mailbox.mServerId);
        folder.open(false);
        try {
            MimeMessage[] found = folder.search(filter.keyword, filter.criteria);
            for (MimeMessage m : found) {
                EmailContent$Message msg = new EmailContent$Message();
                msg.mAccountKey = account.mId;
                msg.mMailboxKey = searchId;
                msg.mServerId = m.getUid();
                msg.mProtocolSearchInfo = mailbox.mServerId;
                fillHeaders(msg, m);
                msg.mFlagRead = m.isSet(Flags.Flag.SEEN);
                msg.mFlagFavorite = m.isSet(Flags.Flag.FLAGGED);
                msg.mFlagLoaded = 2;
                msg.save(context);
            }
            return found.length;
        } finally {
            folder.close(false);
        }
    }
}
