package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.android.emailcommon.utility.VIPManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A row of the Message table. The body parts (mText, mHtml, ...) live in the Body table of the
 * body database and the attachments in Attachment; save() writes all three in one batch.
 */
public class EmailContent$Message extends EmailContent {
    public static final String TABLE_NAME = "Message";

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
    // Messages with their mailbox's and account's state, for the message lists
    public static final Uri MESSAGES_URI = CONTENT_URI;
    public static final Uri NOTIFIER_URI = Uri.parse("content://" + EmailContent.NOTIFIER_AUTHORITY + "/message");
    // Appended with a message id: an update or delete whose change must reach the server; the
    // row as it was is kept in Message_Updates or Message_Deletes until the change is done there
    public static final Uri SYNCED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
    // The rows so kept, read and removed by the sync
    public static final Uri UPDATED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/updatedMessage");
    public static final Uri DELETED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/deletedMessage");
    // Messages grouped by threadTopic, or by sender (displayName), one row a group; see
    // buildGroupedUri
    public static final Uri THREAD_GROUP_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message/threadGroup");
    public static final Uri SUBJECT_GROUP_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message/senderGroup");
    public static final Uri GROUP_BY_TOPIC_URI = THREAD_GROUP_CONTENT_URI;
    public static final Uri GROUP_BY_NAME_URI = SUBJECT_GROUP_CONTENT_URI;

    // Indexes into CONTENT_PROJECTION; DBHelper reads the address columns by these positions.
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
    public static final int CONTENT_TIMESTAMP_COLUMN = 2;
    public static final int CONTENT_SUBJECT_COLUMN = 3;
    public static final int CONTENT_FLAG_READ_COLUMN = 4;
    public static final int CONTENT_FLAG_LOADED_COLUMN = 5;
    public static final int CONTENT_FLAG_FAVORITE_COLUMN = 6;
    public static final int CONTENT_FLAG_ATTACHMENT_COLUMN = 7;
    public static final int CONTENT_FLAGS_COLUMN = 8;
    public static final int CONTENT_SERVER_ID_COLUMN = 9;
    public static final int CONTENT_CLIENT_ID_COLUMN = 10;
    public static final int CONTENT_MESSAGE_ID_COLUMN = 11;
    public static final int CONTENT_MAILBOX_KEY_COLUMN = 12;
    public static final int CONTENT_ACCOUNT_KEY_COLUMN = 13;
    public static final int CONTENT_FROM_LIST_COLUMN = 14;
    public static final int CONTENT_TO_LIST_COLUMN = 15;
    public static final int CONTENT_CC_LIST_COLUMN = 16;
    public static final int CONTENT_BCC_LIST_COLUMN = 17;
    public static final int CONTENT_REPLY_TO_COLUMN = 18;
    public static final int CONTENT_SERVER_TIMESTAMP_COLUMN = 19;
    public static final int CONTENT_MEETING_INFO_COLUMN = 20;
    public static final int CONTENT_SNIPPET_COLUMN = 21;
    public static final int CONTENT_PROTOCOL_SEARCH_INFO_COLUMN = 22;
    public static final int CONTENT_THREAD_TOPIC_COLUMN = 23;
    public static final int CONTENT_TRUNCATED_COLUMN = 24;
    public static final int CONTENT_IMPORTANCE_COLUMN = 25;
    public static final int CONTENT_REFERENCES_COLUMN = 26;
    public static final int CONTENT_CONVERSATION_ID_COLUMN = 27;

    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "displayName", "timeStamp", "subject", "flagRead", "flagLoaded", "flagFavorite",
        "flagAttachment", "flags", "syncServerId", "clientId", "messageId", "mailboxKey",
        "accountKey", "fromList", "toList", "ccList", "bccList", "replyToList",
        "syncServerTimeStamp", "meetingInfo", "snippet", "protocolSearchInfo", "threadTopic",
        "AEtruncated", "AEimportance", "AReferences", "AConversationId"
    };

    // Values of flagLoaded
    public static final int FLAG_LOADED_UNLOADED = 0;
    public static final int FLAG_LOADED_COMPLETE = 1;
    public static final int FLAG_LOADED_PARTIAL = 2;
    public static final int FLAG_LOADED_DELETED = 3;

    public String mDisplayName;
    public long mTimeStamp;
    public String mSubject;
    public boolean mFlagRead = false;
    public int mFlagLoaded = FLAG_LOADED_UNLOADED;
    public boolean mFlagFavorite = false;
    public int mFlagAttachment = 0;
    public int mFlags = 0;
    public String mServerId;
    public long mServerTimeStamp;
    public long mClientId;
    public String mMessageId;
    public long mMailboxKey;
    public long mAccountKey;
    public String mFrom;
    public String mTo;
    public String mCc;
    public String mBcc;
    public String mReplyTo;
    public String mMeetingInfo;
    public String mSnippet;
    public String mProtocolSearchInfo;
    public String mThreadTopic;
    public int mTruncated;
    public int mImportance = 1;
    public String mReferences;
    public String mConversationId;

    // Kept in the Body table, written by save()
    public transient String mText;
    public transient String mHtml;
    public transient String mTextReply;
    public transient String mHtmlReply;
    public transient long mSourceKey;
    public transient String mIntroText;
    public transient int mQuotedTextStartPos;

    // Not stored: filled in by callers that build or send a message
    public transient ArrayList<EmailContent$Attachment> mAttachments;
    public transient String mSyncData;

    public EmailContent$Message() {
        mBaseUri = CONTENT_URI;
    }

    public static EmailContent$Message restoreMessageWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, EmailContent$Message.class,
                CONTENT_URI, CONTENT_PROJECTION, id);
    }

    public static final String SELECTION_STARRED = "flagFavorite=1";
    public static final String SELECTION_UNREAD = "flagRead=0";
    private static final String SELECTION_IN_MAILBOX_TYPE =
            "mailboxKey IN (SELECT _id FROM Mailbox WHERE type=?)";
    private static final String SELECTION_ACCOUNT = "accountKey=?";

    /**
     * Inbox mail, loaded in full or in part, from a sender of the contacts' VIP group; with
     * unreadOnly, unread mail only. One "?" a VIP address, filled by getVipSelectionArgs; with no
     * VIP, nothing matches.
     */
    public static String getVipSelection(Context context, boolean unreadOnly) {
        StringBuilder senders = new StringBuilder();
        for (int i = VIPManager.getInstance().getVipAddresses(context).size(); i > 0; i--) {
            senders.append(senders.length() == 0 ? "fromList LIKE ?" : " OR fromList LIKE ?");
        }
        return "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1)"
                + (unreadOnly ? " AND " + SELECTION_UNREAD : "")
                + " AND (" + (senders.length() == 0 ? "0" : senders) + ")";
    }

    public static String[] getVipSelectionArgs(Context context) {
        ArrayList<String> args = new ArrayList<String>();
        for (Object address : VIPManager.getInstance().getVipAddresses(context).keySet()) {
            args.add("%" + address + "%");
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * A grouped URI for the list's sort type (0 newest first ... 5 favourites first, as
     * Utils.buildGroupedOrderBy): each group row shows the message that sorts first in it.
     */
    public static Uri buildGroupedUri(Uri groupUri, int sortType) {
        return ContentUris.withAppendedId(groupUri, sortType);
    }

    public static Uri buildGroupingUri(Uri groupUri, int sortType) {
        return buildGroupedUri(groupUri, sortType);
    }

    /**
     * The WHERE clause of a message list; its values come from buildMessageListSelectionArgs. A
     * mailbox id of 0 or more lists that mailbox. The virtual mailboxes list the mail of every
     * account, or of accountId alone unless it is Account.ACCOUNT_ID_COMBINED_VIEW: -2 the
     * inboxes, -3 their unread mail, -4 the starred mail, -5 and -7 the drafts, -6 and -8 the
     * outboxes, -9 the sent mail, -10 the inboxes and sent mail, -11 the mail from VIPs.
     */
    public static String buildMessageListSelection(Context context, long accountId, long mailboxId) {
        String selection;
        if (mailboxId >= 0) {
            return "mailboxKey=?";
        } else if (mailboxId == -4L) {
            selection = SELECTION_STARRED;
        } else if (mailboxId == -11L) {
            selection = getVipSelection(context, false);
        } else if (mailboxId == -10L) {
            selection = "mailboxKey IN (SELECT _id FROM Mailbox WHERE type IN (?,?))";
        } else {
            selection = SELECTION_IN_MAILBOX_TYPE + (mailboxId == -3L ? " AND " + SELECTION_UNREAD : "");
        }
        return isOneAccount(accountId) ? selection + " AND " + SELECTION_ACCOUNT : selection;
    }

    public static String[] buildMessageListSelectionArgs(Context context, long accountId, long mailboxId) {
        if (mailboxId >= 0) {
            return new String[] {Long.toString(mailboxId)};
        }
        ArrayList<String> args = new ArrayList<String>();
        if (mailboxId == -11L) {
            args.addAll(Arrays.asList(getVipSelectionArgs(context)));
        } else if (mailboxId == -10L) {
            args.add(Integer.toString(Mailbox.TYPE_INBOX));
            args.add(Integer.toString(Mailbox.TYPE_SENT));
        } else if (mailboxId != -4L) {
            args.add(Integer.toString(virtualMailboxType(mailboxId)));
        }
        if (isOneAccount(accountId)) {
            args.add(Long.toString(accountId));
        }
        return args.toArray(new String[args.size()]);
    }

    private static boolean isOneAccount(long accountId) {
        return accountId != Account.ACCOUNT_ID_COMBINED_VIEW && accountId != Account.NO_ACCOUNT;
    }

    /** The mailbox type a virtual mailbox of one type lists. */
    private static int virtualMailboxType(long mailboxId) {
        if (mailboxId == -5L || mailboxId == -7L) {
            return Mailbox.TYPE_DRAFTS;
        } else if (mailboxId == -6L || mailboxId == -8L) {
            return Mailbox.TYPE_OUTBOX;
        } else if (mailboxId == -9L) {
            return Mailbox.TYPE_SENT;
        }
        return Mailbox.TYPE_INBOX;
    }

    public static int getStarredMessageCount(Context context) {
        return count(context, SELECTION_STARRED);
    }

    public static int getStarredUnreadCount(Context context) {
        return count(context, SELECTION_STARRED + " AND " + SELECTION_UNREAD);
    }

    public static int getDraftMessageCount(Context context) {
        return count(context, SELECTION_IN_MAILBOX_TYPE, Mailbox.TYPE_DRAFTS);
    }

    public static int getDraftUnreadCount(Context context) {
        return count(context, SELECTION_IN_MAILBOX_TYPE + " AND " + SELECTION_UNREAD, Mailbox.TYPE_DRAFTS);
    }

    public static int getOutboxMessageCount(Context context) {
        return count(context, SELECTION_IN_MAILBOX_TYPE, Mailbox.TYPE_OUTBOX);
    }

    public static int getOutboxUnreadCount(Context context) {
        return count(context, SELECTION_IN_MAILBOX_TYPE + " AND " + SELECTION_UNREAD, Mailbox.TYPE_OUTBOX);
    }

    public static int getSentMessageCount(Context context) {
        return count(context, SELECTION_IN_MAILBOX_TYPE, Mailbox.TYPE_SENT);
    }

    public static int getSentUnreadCount(Context context) {
        return count(context, SELECTION_IN_MAILBOX_TYPE + " AND " + SELECTION_UNREAD, Mailbox.TYPE_SENT);
    }

    public static int getAccountUnreadCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_UNREAD);
    }

    public static int getAccountStarredMessageCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_STARRED);
    }

    public static int getAccountStarredUnreadCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_STARRED + " AND " + SELECTION_UNREAD);
    }

    public static int getAccountDraftMessageCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_IN_MAILBOX_TYPE, Mailbox.TYPE_DRAFTS);
    }

    public static int getAccountDraftUnreadCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_IN_MAILBOX_TYPE + " AND " + SELECTION_UNREAD,
                Mailbox.TYPE_DRAFTS);
    }

    public static int getAccountOutboxMessageCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_IN_MAILBOX_TYPE, Mailbox.TYPE_OUTBOX);
    }

    public static int getAccountOutboxUnreadCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_IN_MAILBOX_TYPE + " AND " + SELECTION_UNREAD,
                Mailbox.TYPE_OUTBOX);
    }

    public static int getAccountSentMessageCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_IN_MAILBOX_TYPE, Mailbox.TYPE_SENT);
    }

    public static int getAccountSentUnreadCount(Context context, long accountId) {
        return accountCount(context, accountId, SELECTION_IN_MAILBOX_TYPE + " AND " + SELECTION_UNREAD,
                Mailbox.TYPE_SENT);
    }

    private static int count(Context context, String selection, int... mailboxType) {
        String[] args = mailboxType.length == 0 ? null : new String[] {Integer.toString(mailboxType[0])};
        return EmailContent.count(context, CONTENT_URI, selection, args);
    }

    private static int accountCount(Context context, long accountId, String selection, int... mailboxType) {
        String[] args = mailboxType.length == 0
                ? new String[] {Long.toString(accountId)}
                : new String[] {Integer.toString(mailboxType[0]), Long.toString(accountId)};
        return EmailContent.count(context, CONTENT_URI, selection + " AND " + SELECTION_ACCOUNT, args);
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mDisplayName = cursor.getString(CONTENT_DISPLAY_NAME_COLUMN);
        mTimeStamp = cursor.getLong(CONTENT_TIMESTAMP_COLUMN);
        mSubject = cursor.getString(CONTENT_SUBJECT_COLUMN);
        mFlagRead = cursor.getInt(CONTENT_FLAG_READ_COLUMN) == 1;
        mFlagLoaded = cursor.getInt(CONTENT_FLAG_LOADED_COLUMN);
        mFlagFavorite = cursor.getInt(CONTENT_FLAG_FAVORITE_COLUMN) == 1;
        mFlagAttachment = cursor.getInt(CONTENT_FLAG_ATTACHMENT_COLUMN);
        mFlags = cursor.getInt(CONTENT_FLAGS_COLUMN);
        mServerId = cursor.getString(CONTENT_SERVER_ID_COLUMN);
        mClientId = cursor.getLong(CONTENT_CLIENT_ID_COLUMN);
        mMessageId = cursor.getString(CONTENT_MESSAGE_ID_COLUMN);
        mMailboxKey = cursor.getLong(CONTENT_MAILBOX_KEY_COLUMN);
        mAccountKey = cursor.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
        mFrom = cursor.getString(CONTENT_FROM_LIST_COLUMN);
        mTo = cursor.getString(CONTENT_TO_LIST_COLUMN);
        mCc = cursor.getString(CONTENT_CC_LIST_COLUMN);
        mBcc = cursor.getString(CONTENT_BCC_LIST_COLUMN);
        mReplyTo = cursor.getString(CONTENT_REPLY_TO_COLUMN);
        mServerTimeStamp = cursor.getLong(CONTENT_SERVER_TIMESTAMP_COLUMN);
        mMeetingInfo = cursor.getString(CONTENT_MEETING_INFO_COLUMN);
        mSnippet = cursor.getString(CONTENT_SNIPPET_COLUMN);
        mProtocolSearchInfo = cursor.getString(CONTENT_PROTOCOL_SEARCH_INFO_COLUMN);
        mThreadTopic = cursor.getString(CONTENT_THREAD_TOPIC_COLUMN);
        mTruncated = cursor.getInt(CONTENT_TRUNCATED_COLUMN);
        mImportance = cursor.getInt(CONTENT_IMPORTANCE_COLUMN);
        mReferences = cursor.getString(CONTENT_REFERENCES_COLUMN);
        mConversationId = cursor.getString(CONTENT_CONVERSATION_ID_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("timeStamp", mTimeStamp);
        values.put("subject", mSubject);
        values.put("flagRead", mFlagRead ? 1 : 0);
        values.put("flagLoaded", mFlagLoaded);
        values.put("flagFavorite", mFlagFavorite ? 1 : 0);
        values.put("flagAttachment", mFlagAttachment);
        values.put("flags", mFlags);
        values.put("syncServerId", mServerId);
        values.put("clientId", mClientId);
        values.put("messageId", mMessageId);
        values.put("mailboxKey", mMailboxKey);
        values.put("accountKey", mAccountKey);
        values.put("fromList", mFrom);
        values.put("toList", mTo);
        values.put("ccList", mCc);
        values.put("bccList", mBcc);
        values.put("replyToList", mReplyTo);
        values.put("syncServerTimeStamp", mServerTimeStamp);
        values.put("meetingInfo", mMeetingInfo);
        values.put("snippet", mSnippet);
        values.put("protocolSearchInfo", mProtocolSearchInfo);
        values.put("threadTopic", mThreadTopic);
        values.put("AEtruncated", mTruncated);
        values.put("AEimportance", mImportance);
        values.put("AReferences", mReferences);
        values.put("AConversationId", mConversationId);
        return values;
    }

    /**
     * Inserts the message, its body and its attachments in one batch; the body and the
     * attachments take the new message's id as their messageKey.
     */
    @Override
    public Uri save(Context context) {
        boolean doSave = !isSaved();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        addSaveOps(ops);
        try {
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
            if (doSave) {
                Uri u = results[0].uri;
                mId = ContentUris.parseId(u);
                if (mAttachments != null) {
                    int resultOffset = results.length - mAttachments.size();
                    for (EmailContent$Attachment a : mAttachments) {
                        a.mId = ContentUris.parseId(results[resultOffset++].uri);
                        a.mMessageKey = mId;
                    }
                }
                return u;
            }
            return null;
        } catch (RemoteException e) {
            return null;
        } catch (OperationApplicationException e) {
            return null;
        }
    }

    /** Adds the operations that save this message, its body and attachments, at index 0. */
    public void addSaveOps(ArrayList<ContentProviderOperation> ops) {
        boolean isNew = !isSaved();
        int messageOffset = ops.size();
        if (isNew) {
            ops.add(ContentProviderOperation.newInsert(mBaseUri).withValues(toContentValues()).build());
        } else {
            ops.add(ContentProviderOperation.newUpdate(getUri()).withValues(toContentValues()).build());
        }
        ContentValues cv = new ContentValues();
        if (mText != null) {
            cv.put("textContent", mText);
        }
        if (mHtml != null) {
            cv.put("htmlContent", mHtml);
        }
        if (mTextReply != null) {
            cv.put("textReply", mTextReply);
        }
        if (mHtmlReply != null) {
            cv.put("htmlReply", mHtmlReply);
        }
        if (mSourceKey != 0) {
            cv.put("sourceMessageKey", mSourceKey);
        }
        if (mIntroText != null) {
            cv.put("introText", mIntroText);
        }
        if (mQuotedTextStartPos != 0) {
            cv.put("quotedTextStartPos", mQuotedTextStartPos);
        }
        if (isNew) {
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(EmailContent$Body.CONTENT_URI);
            if (!isSaved()) {
                b.withValueBackReference("messageKey", messageOffset);
            }
            ops.add(b.withValues(cv).build());
        } else if (cv.size() > 0) {
            ops.add(ContentProviderOperation.newUpdate(EmailContent$Body.CONTENT_URI)
                    .withSelection("messageKey=?", new String[] {Long.toString(mId)})
                    .withValues(cv).build());
        }
        if (mAttachments != null && isNew) {
            for (EmailContent$Attachment att : mAttachments) {
                ops.add(ContentProviderOperation.newInsert(EmailContent$Attachment.CONTENT_URI)
                        .withValues(att.toContentValues())
                        .withValueBackReference("messageKey", messageOffset).build());
            }
        }
    }

    /** Sets mSnippet from the text, or else from the html. */
    public void updateSnippet(String text, String html) {
        String source = text != null ? text : (html == null ? null
                : android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString());
        if (source == null) {
            mSnippet = null;
            return;
        }
        source = source.replaceAll("\\s+", " ").trim();
        mSnippet = source.length() > 200 ? source.substring(0, 200) : source;
    }
}
