/*
 * Maps one row of the Body table to fields and back: a message's text and html, its reply text and
 * the key of the message it replies to or forwards. restore reads the columns by position. When
 * the html or text column holds a path that isFilePath accepts, restore keeps the path in
 * mHtmlFile or mTextFile and replaces the field with the file's UTF-8 contents via readFile. The
 * static helpers find a body by its own id or by messageKey, read only its sourceMessageKey, or
 * update a message's row, all through the ContentResolver. toContentValues writes the fields back
 * but not the two file fields.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A row of the Body table (in the body database): the text and html of one message, and of
 * the message it replies to or forwards.
 */
public class EmailContent$Body extends EmailContent {
    public static final String TABLE_NAME = "Body";

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");

    /**
     * These indices must stay in the same order as CONTENT_PROJECTION, because restore reads by
     * position only.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_MESSAGE_KEY_COLUMN = 1;
    public static final int CONTENT_HTML_CONTENT_COLUMN = 2;
    public static final int CONTENT_TEXT_CONTENT_COLUMN = 3;
    public static final int CONTENT_HTML_REPLY_COLUMN = 4;
    public static final int CONTENT_TEXT_REPLY_COLUMN = 5;
    public static final int CONTENT_SOURCE_KEY_COLUMN = 6;
    public static final int CONTENT_INTRO_TEXT_COLUMN = 7;
    public static final int CONTENT_QUOTED_TEXT_START_POS_COLUMN = 8;
    public static final int CONTENT_FIRST_CONTENT_PART_COLUMN = 9;
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "messageKey", "htmlContent", "textContent", "htmlReply", "textReply",
        "sourceMessageKey", "introText", "quotedTextStartPos", "AEfirstContentPart"
    };

    public long mMessageKey;
    public String mHtmlContent;
    public String mTextContent;
    public String mHtmlReply;
    public String mTextReply;
    public long mSourceKey;
    public String mIntroText;
    public int mQuotedTextStartPos;
    public String mFirstContentPart;
    // Set when a large text or html part is kept in a file and the column holds its path
    public transient String mTextFile;
    /**
     * Like mTextFile, this is transient and set only in restore. toContentValues never writes it,
     * so saving stores whatever mHtmlContent holds.
     */
    public transient String mHtmlFile;

    public EmailContent$Body() {
        mBaseUri = CONTENT_URI;
    }

    public static EmailContent$Body restoreBodyWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, EmailContent$Body.class,
                CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** The body of the message, or null when it has none. */
    public static EmailContent$Body restoreBodyWithMessageId(Context context, long messageId) {
        // The query filters on messageKey rather than the row id. If several rows match, only the
        // first one the cursor returns is used.
        Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                "messageKey=?", new String[] {Long.toString(messageId)}, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            return c.moveToFirst() ? EmailContent.getContent(c, EmailContent$Body.class) : null;
        } finally {
            c.close();
        }
    }

    /** The id of the message this one replies to or forwards, or 0. */
    public static long restoreBodySourceKey(Context context, long messageId) {
        // The default is 0, so a missing body row and a null sourceMessageKey both give 0.
        return EmailContent.getFirstLong(context, CONTENT_URI, new String[] {"sourceMessageKey"},
                "messageKey=?", new String[] {Long.toString(messageId)}, 0);
    }

    public static void updateBodyWithMessageId(Context context, long messageId, ContentValues values) {
        // Updates every row whose messageKey matches. The row count is discarded, so the caller
        // cannot tell whether anything changed.
        context.getContentResolver().update(CONTENT_URI, values, "messageKey=?",
                new String[] {Long.toString(messageId)});
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mMessageKey = cursor.getLong(CONTENT_MESSAGE_KEY_COLUMN);
        mHtmlContent = cursor.getString(CONTENT_HTML_CONTENT_COLUMN);
        mTextContent = cursor.getString(CONTENT_TEXT_CONTENT_COLUMN);
        // When the check fails, the column value stays as the body text. The file field then keeps
        // its previous value, which is null on a new instance.
        if (isFilePath(mHtmlContent)) {
            mHtmlFile = mHtmlContent;
            // If the read fails, readFile returns null, so mHtmlContent becomes null while
            // mHtmlFile still holds the path.
            mHtmlContent = readFile(mHtmlFile);
        }
        if (isFilePath(mTextContent)) {
            mTextFile = mTextContent;
            mTextContent = readFile(mTextFile);
        }
        mHtmlReply = cursor.getString(CONTENT_HTML_REPLY_COLUMN);
        mTextReply = cursor.getString(CONTENT_TEXT_REPLY_COLUMN);
        mSourceKey = cursor.getLong(CONTENT_SOURCE_KEY_COLUMN);
        mIntroText = cursor.getString(CONTENT_INTRO_TEXT_COLUMN);
        mQuotedTextStartPos = cursor.getInt(CONTENT_QUOTED_TEXT_START_POS_COLUMN);
        mFirstContentPart = cursor.getString(CONTENT_FIRST_CONTENT_PART_COLUMN);
    }

    /**
     * Only a file in a folder that large bodies are written to (the cache folder, or an account's
     * own "app_account" folder) counts as the body's file; any other path is the body's text.
     */
    private static boolean isFilePath(String content) {
        // The cheap checks come first. A null value, a relative path or any newline means the
        // value is text, such as a multi-line html body, and the file system is never touched.
        if (content == null || !content.startsWith("/") || content.indexOf('\n') >= 0) {
            return false;
        }
        try {
            // getCanonicalFile resolves ".." and symbolic links, so the folder test applies to the
            // real parent. For example, /a/cache/../x/f has parent x and is rejected.
            File file = new File(content).getCanonicalFile();
            // The whole parent name must match: cache, app_account7 and app_account12 pass, while
            // app_account with no digits or mycache do not. isFile rules out folders and paths
            // that do not exist.
            return file.isFile() && file.getParentFile().getName().matches("cache|app_account\\d+");
        } catch (IOException e) {
            return false;
        }
    }

    private static String readFile(String path) {
        try {
            // Reads the whole file into memory and decodes it as UTF-8. Malformed bytes become
            // replacement characters rather than an error.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // _id is not written, so the provider assigns it on insert.
        values.put("messageKey", mMessageKey);
        values.put("htmlContent", mHtmlContent);
        values.put("textContent", mTextContent);
        values.put("htmlReply", mHtmlReply);
        values.put("textReply", mTextReply);
        values.put("sourceMessageKey", mSourceKey);
        values.put("introText", mIntroText);
        values.put("quotedTextStartPos", mQuotedTextStartPos);
        values.put("AEfirstContentPart", mFirstContentPart);
        return values;
    }
}
