/*
 * Parses a single-message fetch response into the message given to the constructor, then stores
 * that message's body and snippet through the content resolver. parse() checks the root tag and,
 * depending on whether the service's protocol version is below 12.0, descends through parseItems,
 * parseMessageResponse and parseApplicationData. Those methods fill the shared message's mHtml and
 * mText from a structured body, a plain value or a full MIME text, and they collect attachment
 * records along the way. A status other than 1 stops parsing with false. Status 6 also deletes the
 * local message row when the service allows stale deletion. commit() runs only after the whole
 * stream has been read.
 */
package com.android.exchange.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.ConversionUtilities;
import com.android.emailcommon.utility.TextUtilities;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.EasSyncService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Every parse method writes into the single message field instead of returning values, so the
 * results of one response all end up on that one object.
 */
public class MessageFetchParser extends Parser {
    private EasSyncService syncService;
    private EmailContent$Message message = null;
    /**
     * Reused selection arguments for deleteStaleMessage: index 0 takes the local row id and index
     * 1 takes the server id.
     */
    private final String[] deleteArgs = new String[2];

    /**
     * With a null message, commit returns false and deleteStaleMessage does nothing.
     */
    public MessageFetchParser(InputStream in, EasSyncService service, EmailContent$Message message) {
        super(in);
        this.message = message;
        syncService = service;
    }

    //store the content(html/text) in cache file
    private String writeToCacheFile(String content, String prefix) {
        // Returns null if the file can't be created or written, and the caller then writes nothing.
        String path = null;
        try {
            // createTempFile inserts a generated part between the prefix and the default .tmp
            // suffix. Repeated writes for the same body id therefore produce distinct files in the
            // app cache directory.
            File file = File.createTempFile(prefix, null, syncService.mContext.getCacheDir());
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(content);
            } finally {
                // Closing in finally releases the writer even when write fails, and that
                // IOException still reaches the catch below.
                writer.close();
            }
            // The path is set only after both the write and the close succeed.
            path = file.getPath();
        } catch (IOException e) {
            EmailLog.e("MessageFetchParser", "Can't save file");
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Copies a MIME part's body into the stored file of the first attachment row of this message
     * whose file name matches, then updates that row's size, content id and content URI. If no row
     * matches, the only effect is setting mContentId on the in-memory attachment.
     */
    private static void saveAttachment(Context context, EmailContent$Message message, Part part,
            EmailContent$Attachment attachment) throws MessagingException, IOException {
        attachment.mContentId = part.getContentId();

        // Look for an attachment row of this message with the same file name
        boolean attachmentExisted = false;
        Uri uri = ContentUris.withAppendedId(EmailContent$Attachment.MESSAGE_ID_URI, message.mId);
        Cursor cursor = context.getContentResolver().query(uri,
                EmailContent$Attachment.CONTENT_PROJECTION, null, null, null);
        try {
            while (cursor.moveToNext()) {
                EmailContent$Attachment localAttachment = new EmailContent$Attachment();
                localAttachment.restore(cursor);
                // stringsDiffer treats null and the empty string as equal, so an attachment with a
                // null name matches a row with an empty name.
                if (!stringsDiffer(localAttachment.mFileName, attachment.mFileName)) {
                    attachmentExisted = true;
                    attachment.mId = localAttachment.mId;
                    break;
                }
            }
        } finally {
            cursor.close();
        }

        if (attachmentExisted) {
            // The target URI is built from the message's account key and the id of the matched
            // row.
            Uri attachmentUri = AttachmentUtilities.getAttachmentUri(message.mAccountKey, attachment.mId);
            OutputStream out = context.getContentResolver().openOutputStream(attachmentUri);
            InputStream in = null;
            try {
                in = part.getBody().getInputStream();
                IOUtils.copy(in, out);
            } finally {
                // closeQuietly tolerates a null stream, which happens when getBody or
                // getInputStream throws. The output stream is closed after it either way.
                IOUtils.closeQuietly(in);
                out.close();
            }

            ContentValues values = new ContentValues();
            // The size written comes from the in-memory attachment, not from the number of bytes
            // copied.
            values.put("size", attachment.mSize);
            values.put("contentId", attachment.mContentId);
            values.put("contentUri", attachmentUri.toString());
            attachment.update(context, values);
        }
    }

    /**
     * Pairs parts with attachment records by index, so the i-th part is saved for the i-th record.
     * If the two lists differ in length, nothing is saved. message.mAttachments is cleared in
     * either case.
     */
    public static void saveAttachments(Context context, EmailContent$Message message,
            ArrayList<Part> viewables, ArrayList<EmailContent$Attachment> attachments)
            throws MessagingException, IOException {

        message.mAttachments = null;
        if (viewables.size() == attachments.size()) {
            for (int i = 0; i < attachments.size(); i++) {
                saveAttachment(context, message, viewables.get(i), attachments.get(i));
            }
        }
    }

    /**
     * Builds a MimeMessage from the text and splits it into viewable parts and attachment parts.
     * The HTML and text bodies come from the viewables, and the attachment parts go with alist to
     * saveAttachments. A MessagingException is rethrown wrapped in an IOException, so callers of
     * parse see only one exception type.
     */
    private void parseMimeMessage(String mimeText, ArrayList<EmailContent$Attachment> alist)
            throws IOException {
        try {
            // getBytes uses the platform default charset to turn the text back into bytes for the
            // MIME parser.
            ByteArrayInputStream in = new ByteArrayInputStream(mimeText.getBytes());
            MimeMessage mimeMessage = new MimeMessage(in);
            ArrayList<Part> viewables = new ArrayList<Part>();
            ArrayList<Part> attachments = new ArrayList<Part>();
            MimeUtility.collectParts(mimeMessage, viewables, attachments);

            EmailContent$Body body = new EmailContent$Body();
            // A scratch Body receives the converted content, and only its HTML and text fields are
            // copied onto the message.
            ConversionUtilities.updateBodyFields(body, message, viewables);
            message.mHtml = body.mHtmlContent;
            message.mText = body.mTextContent;

            saveAttachments(syncService.mContext, message, attachments, alist);
        } catch (MessagingException me) {
            throw new IOException(me);
        }
    }

    /**
     * Compare two strings
     * @param first
     * @param second
     * @return whether the strings are different (given that either might be null)
     */
    static boolean stringsDiffer(String first, String second) {
        // Returns false when both are null. Otherwise a null becomes the empty string before
        // comparing. For example, (null, "") gives false and ("a", null) gives true.
        if (first != null || second != null) {
            if (first == null) {
                first = "";
            }
            if (second == null) {
                second = "";
            }
            return !first.equals(second);
        }
        return false;
    }

    /**
     * Returns false when there is no message, no Body row for it, or a cache file can't be
     * written. Only the first Body row is
     * updated, then the Message row gets the snippet and a cleared truncation flag.
     */
    private boolean commit() {
        String snippet = null;

        if (message == null) {
            return false;
        }
        // The id is a long, so concatenating it into the selection gives a plain numeric match on
        // messageKey.
        String selection = "messageKey=" + message.mId;

        ContentResolver contentResolver = syncService.mContentResolver;
        Cursor cursor = contentResolver.query(EmailContent$Body.CONTENT_URI,
                EmailContent$Body.CONTENT_PROJECTION, selection, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The Body row id is read as an int. It identifies the row to update and also
                // prefixes the names of cache files.
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                ContentValues contentValues = new ContentValues();

                // Large bodies are written to a file and only the file's path is stored
                if (message.mHtml != null) {
                    // HTML is sized by its encoded byte count in three tiers: above 1200000 bytes
                    // it goes to a file in the account's private directory, above 500000 to a
                    // cache file, and otherwise it is stored inline. For example, 800000 bytes
                    // goes to a cache file prefixed with the body id plus "2", and the column then
                    // holds that path instead of the HTML.
                    if (message.mHtml.getBytes().length > 1200000) {
                        // getDir creates the named directory under the app's data directory if it
                        // does not exist yet.
                        String path = syncService.mContext.getDir(syncService.mAccount.getDirName(), Context.MODE_PRIVATE).getPath();
                        String fileName = Utility.writeLargeMessageToFile(path,
                                String.valueOf(message.mId), message.mHtml);
                        contentValues.put("htmlContent", fileName);
                    } else if (message.mHtml.getBytes().length > 500000) {
                        String fileName = writeToCacheFile(message.mHtml, String.valueOf(id) + "2");
                        // Returning here happens before either update, so a failed cache write
                        // leaves both the Body and Message rows unchanged.
                        if (fileName == null) {
                            return false;
                        }
                        contentValues.put("htmlContent", fileName);
                    } else {
                        contentValues.put("htmlContent", message.mHtml);
                    }
                }
                if (message.mText != null) {
                    // Text has only the cache-file tier. The "1" suffix keeps its file name prefix
                    // apart from the HTML file of the same body.
                    if (message.mText.getBytes().length > 500000) {
                        String fileName = writeToCacheFile(message.mText, String.valueOf(id) + "1");
                        if (fileName == null) {
                            return false;
                        }
                        contentValues.put("textContent", fileName);
                    } else {
                        contentValues.put("textContent", message.mText);
                    }
                }

                //generate snippet
                if (message.mText != null) {
                    // Plain text is preferred for the snippet when both forms exist. If neither
                    // exists, the snippet is stored as null.
                    snippet = TextUtilities.makeSnippetFromPlainText(message.mText);
                } else if (message.mHtml != null) {
                    snippet = TextUtilities.makeSnippetFromHtmlText(message.mHtml);
                }
                Uri bodyUri = ContentUris.withAppendedId(EmailContent$Body.CONTENT_URI, id);
                contentResolver.update(bodyUri, contentValues, null, null);
                // Cleared so that the Message update carries only the two message columns below.
                contentValues.clear();

                contentValues.put("AEtruncated", 0);
                //add  snippet
                contentValues.put("snippet", snippet);
                Uri messageUri = ContentUris.withAppendedId(EmailContent$Message.CONTENT_URI, message.mId);
                contentResolver.update(messageUri, contentValues, null, null);
                return true;
            }
            return false;
        } finally {
            // The isClosed check allows for a cursor that is already closed. A null cursor is
            // skipped.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Reads children until tag 134 ends. Tags 133 and 1103 each become one attachment through
     * parseAttachment, and any other tag is skipped whole.
     */
    private void parseAttachments(ArrayList<EmailContent$Attachment> alist) {
        while (nextTag(134) != END) {
            switch (tag) {
                case 133:
                case 1103:
                    parseAttachment(alist);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    /**
     * Each pair of case labels maps two tag numbers onto the same field. A later value for the
     * same field overwrites an earlier one.
     */
    private void parseAttachment(ArrayList<EmailContent$Attachment> alist) {
        String name = null;
        String size = null;
        String content = null;
        String id = null;
        boolean isInline = false;
        while (nextTag(133) != END) {
            switch (tag) {
                case 135:
                case 1105:
                    name = getValue();
                    break;
                case 136:
                case 1100:
                    size = getValue();
                    break;
                case 144:
                case 1104:
                    content = getValue();
                    break;
                case 137:
                case 1107:
                    id = getValue();
                    break;
                case 1109:
                    // Only the value 1 marks the attachment as inline. Any other number leaves it
                    // not inline.
                    int isInlineAttachment = getValueInt();
                    if (isInlineAttachment == 1) {
                        isInline = true;
                    }
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // A record is built only when location, size and name were all present. Otherwise the
        // element is dropped with no record and no flag change.
        if (content != null && size != null && name != null) {
            EmailContent$Attachment attachment = new EmailContent$Attachment();
            attachment.mEncoding = "base64";
            // Long.parseLong throws NumberFormatException on a non-numeric size, and nothing in
            // this method catches it.
            attachment.mSize = Long.parseLong(size);
            attachment.mLocation = content;
            attachment.mFileName = name;
            // The MIME type is inferred from the location string alone, because no declared type
            // is passed.
            attachment.mMimeType = AttachmentUtilities.inferMimeType(content, null);
            attachment.mAccountKey = syncService.mAccount.mId;
            // The id becomes the content id only when the inline flag was 1 and the id is
            // non-empty.
            if (isInline && !TextUtils.isEmpty(id)) {
                attachment.mContentId = id;
            }
            alist.add(attachment);
            // Bit 1 of mFlags is set when the id is empty or the inferred type is not in the
            // acceptable view list. The bit is only ever added here, so one such attachment keeps
            // it set for the message.
            if (TextUtils.isEmpty(id)
                    || !MimeUtility.mimeTypeMatches(attachment.mMimeType, AttachmentUtilities.ACCEPTABLE_ATTACHMENT_VIEW_TYPES)) {
                message.mFlags |= 1;
            }
        }
    }

    private void parseBody(EmailContent$Message msg) {
        // The defaults mean a body with no data element still sets a field to "". A missing type
        // counts as "1", so the body goes to mText.
        String type = "1";
        String data = "";
        while (nextTag(140) != END) {
            switch (tag) {
                case 1094:
                    type = getValue();
                    break;
                case 1099:
                    data = getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // Only type "2" is stored as HTML. Every other type, known or not, is stored as text.
        if (type.equals("2")) {
            msg.mHtml = data;
        } else {
            msg.mText = data;
        }
    }

    /**
     * Below 12.0, items sit under tag 6 as tag 10. From 12.0 they sit under tag 1294 as tag 1286,
     * with status elements under tag 1298. The first failing item or status returns false and
     * leaves the rest of the stream unread, so commit is never reached.
     */
    private boolean parseItems() throws IOException {
        if (syncService.mProtocolVersionDouble < 12.0) {
            while (nextTag(6) != END) {
                if (tag == 10) {
                    if (!parseMessageResponse()) {
                        return false;
                    }
                } else {
                    skipTag();
                }
            }
        } else {
            while (nextTag(1294) != END) {
                if (tag == 1286) {
                    if (!parseMessageResponse()) {
                        return false;
                    }
                } else if (tag == 1298) {
                    if (!parseStatusV12()) {
                        return false;
                    }
                } else {
                    skipTag();
                }
            }
        }
        return true;
    }

    private void deleteStaleMessage() {
        // The delete needs both the service setting and a message. Its selection requires the
        // local id and the server id to match together.
        if (syncService.mDeleteStaleMessages && message != null) {
            deleteArgs[0] = Long.toString(message.mId);
            deleteArgs[1] = message.mServerId;
            syncService.mContentResolver.delete(EmailContent$Message.CONTENT_URI,
                    "_id=? AND syncServerId=?", deleteArgs);
        }
    }

    /**
     * Parse status for version 12 and above.
     * @return false if error. Otherwise true.
     */
    private boolean parseStatusV12() {
        // Guards against use on older protocol versions, where the caller never reaches this
        // method anyway.
        if (syncService.mProtocolVersionDouble < 12.0) {
            return false;
        }

        while (nextTag(1298) != END) {
            switch (tag) {
                case 1293:
                    // Any status other than 1 fails at once, leaving the rest of the element
                    // unread.
                    if (getValueInt() != 1) {
                        return false;
                    }
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        return true;
    }

    /**
     * Both version branches follow the same rule: status 6 deletes the local copy and fails, any
     * other status except 1 fails, and status 1 continues. Application data may come before the
     * status, so the message fields can already be filled when this returns false.
     */
    private boolean parseMessageResponse() throws IOException {
        if (syncService.mProtocolVersionDouble < 12.0) {
            while (nextTag(10) != END) {
                switch (tag) {
                    case 29:
                        parseApplicationData();
                        break;
                    case 14:
                        int status = getValueInt();
                        if (status == 6) {
                            deleteStaleMessage();
                            return false;
                        } else if (status != 1) {
                            return false;
                        }
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
        } else {
            while (nextTag(1286) != END) {
                switch (tag) {
                    case 1291:
                        parseApplicationData();
                        break;
                    case 1293:
                        int status = getValueInt();
                        if (status == 6) {
                            deleteStaleMessage();
                            return false;
                        } else if (status != 1) {
                            return false;
                        }
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Below 12.0, the body can come as a structured body (1098), as a plain value under tag 140
     * taken as text, or as full MIME text (182). Attachment lists (134 or 1102) fill alist, which
     * parseMimeMessage shares within this one element. As a result, only attachment records read
     * before the MIME value reach saveAttachments. From 12.0, only the structured body is read.
     */
    private void parseApplicationData() throws IOException {
        if (syncService.mProtocolVersionDouble < 12.0) {
            ArrayList<EmailContent$Attachment> alist = new ArrayList<EmailContent$Attachment>();
            while (nextTag(29) != END) {
                switch (tag) {
                    case 1098:
                        parseBody(this.message);
                        break;
                    case 140:
                        this.message.mText = getValue();
                        break;
                    case 182:
                        parseMimeMessage(getValue(), alist);
                        break;
                    case 134:
                    case 1102:
                        parseAttachments(alist);
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
        } else {
            while (nextTag(1291) != END) {
                switch (tag) {
                    case 1098:
                        parseBody(this.message);
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
        }
    }

    @Override
    public boolean parse() throws IOException {
        if (syncService.mProtocolVersionDouble < 12.0) {
            // A first tag other than the expected root, 5 below 12.0 or 1285 from 12.0, throws
            // before anything is read or stored.
            if (nextTag(0) != 5) {
                throw new IOException();
            }
            while (nextTag(0) != END) {
                if (tag == 15 || tag == 28) {
                    // These tags are ignored.
                } else if (tag == 14) {
                    int status = getValueInt();
                    // A top-level status other than 1 returns false without calling commit, so
                    // nothing is stored.
                    if (status != 1) {
                        return false;
                    }
                } else if (tag == 11) {
                    skipTag();
                } else if (tag == 6) {
                    if (!parseItems()) {
                        return false;
                    }
                } else {
                    skipTag();
                }
            }
        } else {
            if (nextTag(0) != 1285) {
                throw new IOException();
            }
            while (nextTag(0) != END) {
                if (tag == 15 || tag == 28) {
                    // These tags are ignored.
                } else if (tag == 1293) {
                    int status = getValueInt();
                    if (status != 1) {
                        return false;
                    }
                } else if (tag == 1294) {
                    if (!parseItems()) {
                        return false;
                    }
                } else {
                    skipTag();
                }
            }
        }
        // commit's own result is not used. parse returns true once the stream has been fully read.
        commit();
        return true;
    }
}
