package com.android.exchange.adapter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.email.mail.MessageSync;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasSyncService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Syncs one mail folder of an Exchange account with its Mailbox: sends the read, flag and
 * delete changes made here, and brings in the server's new, changed and deleted messages. The
 * window (FilterType) is the folder's or the account's sync lookback; bodies come truncated to
 * the account's truncation size.
 */
public class EmailSyncAdapter extends AbstractSyncAdapter {
    /** Bytes of body the truncation size codes stand for (1 headers only ... 8 all). */
    private static final int[] TRUNCATION_BYTES = { -1, 0, 5 * 1024, 10 * 1024, 20 * 1024,
            50 * 1024, 100 * 1024, 200 * 1024, -1 };
    private static final String[] CHANGE_PROJECTION = new String[] { "_id", "syncServerId" };

    /** The ids of the messages the sync brought in. */
    public final ArrayList<Long> added = new ArrayList<Long>();
    private final ArrayList<Long> mSentUpdates = new ArrayList<Long>();
    private final ArrayList<Long> mSentDeletes = new ArrayList<Long>();

    public EmailSyncAdapter(EasSyncService service) {
        super(service);
    }

    @Override
    public String getFolderName() {
        return "Email";
    }

    @Override
    public boolean isAutoSyncEnabled() {
        return true;
    }

    @Override
    public void writeSyncOptions(Double protocolVersion, Serializer s, boolean initialSync) {
        if (initialSync) {
            return;
        }
        s.text(30, "1").text(21, "25");                     // DeletesAsMoves, WindowSize
        s.start(23);                                        // Options
        int lookback = mailbox.mSyncLookback != 0 ? mailbox.mSyncLookback : account.mSyncLookback;
        s.text(24, lookback >= 1 && lookback <= 7 ? Integer.toString(lookback) : "0");
        int truncation = truncationBytes();
        if (protocolVersion >= 12.0) {
            s.start(1093).text(1094, "1");                  // BodyPreference, Type: text
            if (truncation >= 0) {
                s.text(1095, Integer.toString(truncation));
            }
            s.end();
        }
        s.end();
    }

    private int truncationBytes() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        int code = network != null && network.getType() == ConnectivityManager.TYPE_WIFI
                ? account.getWifiTruncationSize() : account.getMobileTruncationSize();
        return code > 0 && code < TRUNCATION_BYTES.length ? TRUNCATION_BYTES[code] : -1;
    }

    @Override
    public boolean sendLocalChanges(Serializer s) {
        mSentUpdates.clear();
        mSentDeletes.clear();
        String[] args = new String[] { Long.toString(account.mId), Long.toString(mailbox.mId) };
        boolean started = false;
        Cursor c = mContext.getContentResolver().query(EmailContent$Message.DELETED_CONTENT_URI,
                CHANGE_PROJECTION, "accountKey=? AND mailboxKey=?", args, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(1) != null) {
                    started = commands(s, started);
                    s.start(9).text(13, c.getString(1)).end();      // Delete, ServerId
                }
                mSentDeletes.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        c = mContext.getContentResolver().query(EmailContent$Message.UPDATED_CONTENT_URI,
                CHANGE_PROJECTION, "accountKey=? AND mailboxKey=?", args, null);
        try {
            while (c.moveToNext()) {
                EmailContent$Message now = EmailContent$Message.restoreMessageWithId(mContext, c.getLong(0));
                if (now != null && now.mMailboxKey != mailbox.mId) {
                    // Waits for its move to the other folder
                    continue;
                }
                if (now != null && now.mServerId != null) {
                    started = commands(s, started);
                    s.start(8).text(13, now.mServerId).start(29);   // Change, ServerId, ApplicationData
                    s.text(149, now.mFlagRead ? "1" : "0");         // Read
                    if (now.mFlagFavorite) {
                        s.start(186).text(187, "2").end();          // Flag, FlagStatus: flagged
                    } else {
                        s.empty(186);
                    }
                    s.end().end();
                }
                mSentUpdates.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        if (started) {
            s.end();
        }
        return false;
    }

    private static boolean commands(Serializer s, boolean started) {
        if (!started) {
            s.start(22);                                            // Commands
        }
        return true;
    }

    @Override
    public void cleanup() {
        for (long id : mSentDeletes) {
            mContext.getContentResolver().delete(ContentUris.withAppendedId(EmailContent$Message.DELETED_CONTENT_URI, id), null, null);
        }
        for (long id : mSentUpdates) {
            mContext.getContentResolver().delete(ContentUris.withAppendedId(EmailContent$Message.UPDATED_CONTENT_URI, id), null, null);
        }
        mSentDeletes.clear();
        mSentUpdates.clear();
    }

    @Override
    public boolean parseResponse(InputStream in) throws CommandStatusException {
        boolean more = new EasEmailSyncParser(in, this).parse();
        cleanup();
        return more;
    }

    @Override
    public void wipe() {
        mContext.getContentResolver().delete(EmailContent$Message.CONTENT_URI, "mailboxKey=?",
                new String[] { Long.toString(mailbox.mId) });
    }

    /** Reads the server's commands for the folder into its messages. */
    class EasEmailSyncParser extends AbstractSyncParser {
        EasEmailSyncParser(InputStream in, AbstractSyncAdapter adapter) {
            super(in, adapter);
        }

        @Override
        public void parseSyncCommands() {
            while (nextTag(22) != END) {
                if (tag == 7) {
                    addMessage();
                } else if (tag == 8) {
                    changeMessage();
                } else if (tag == 9 || tag == 33) {                 // Delete, SoftDelete
                    String serverId = serverIdOnly(tag);
                    long id = findMessage(serverId);
                    if (id != -1) {
                        MessageSync.deleteMessage(mContext, id, false);
                    }
                } else {
                    skipTag();
                }
                finishCommand();
            }
        }

        @Override
        public void parseSyncResponses() {
            skipTag(6);
        }

        @Override
        protected boolean commit() throws IOException {
            return true;
        }

        private String serverIdOnly(int endTag) {
            String serverId = null;
            while (nextTag(endTag) != END) {
                if (tag == 13) {
                    serverId = getValue();
                } else {
                    skipTag();
                }
            }
            return serverId;
        }

        private long findMessage(String serverId) {
            Cursor c = mContentResolver.query(EmailContent$Message.CONTENT_URI, new String[] { "_id" },
                    "mailboxKey=? AND syncServerId=?", new String[] { Long.toString(mailbox.mId), serverId }, null);
            try {
                return c.moveToFirst() ? c.getLong(0) : -1;
            } finally {
                c.close();
            }
        }

        private void changeMessage() {
            String serverId = null;
            ContentValues cv = new ContentValues();
            while (nextTag(8) != END) {
                if (tag == 13) {
                    serverId = getValue();
                } else if (tag == 29) {
                    while (nextTag(29) != END) {
                        if (tag == 149) {
                            cv.put("flagRead", getValueInt());
                        } else if (tag == 186) {
                            cv.put("flagFavorite", flagged());
                        } else {
                            skipTag();
                        }
                    }
                } else {
                    skipTag();
                }
            }
            long id = findMessage(serverId);
            if (id != -1 && cv.size() > 0) {
                MessageSync.updateMessage(mContext, id, cv, false);
            }
        }

        private int flagged() {
            int status = 0;
            while (nextTag(186) != END) {
                if (tag == 187) {
                    status = getValueInt();
                } else {
                    skipTag();
                }
            }
            return status == 2 ? 1 : 0;
        }

        private void addMessage() {
            EmailContent$Message msg = new EmailContent$Message();
            msg.mAccountKey = account.mId;
            msg.mMailboxKey = mailbox.mId;
            msg.mFlagLoaded = EmailContent$Message.FLAG_LOADED_COMPLETE;
            msg.mAttachments = new ArrayList<EmailContent$Attachment>();
            String body = "";
            boolean html = false;
            while (nextTag(7) != END) {
                if (tag == 13) {
                    msg.mServerId = getValue();
                } else if (tag == 29) {
                    while (nextTag(29) != END) {
                        switch (tag) {
                            case 150: msg.mTo = Address.pack(Address.parse(getValue())); break;
                            case 151: msg.mCc = Address.pack(Address.parse(getValue())); break;
                            case 153: msg.mReplyTo = Address.pack(Address.parse(getValue())); break;
                            case 152:
                                Address[] from = Address.parse(getValue());
                                msg.mFrom = Address.pack(from);
                                msg.mDisplayName = from.length > 0 ? from[0].toFriendly() : null;
                                break;
                            case 148: msg.mSubject = getValue(); break;
                            case 143: msg.mTimeStamp = Utility.parseEmailDateTimeToMillis(getValue()); break;
                            case 149: msg.mFlagRead = getValueInt() == 1; break;
                            case 186: msg.mFlagFavorite = flagged() == 1; break;
                            case 147:
                                String messageClass = getValue();
                                if (messageClass.startsWith("IPM.Schedule.Meeting.Request")) {
                                    msg.mFlags |= 4;
                                } else if (messageClass.startsWith("IPM.Schedule.Meeting.Canceled")) {
                                    msg.mFlags |= 8;
                                }
                                break;
                            case 162: msg.mMeetingInfo = meetingInfo(msg.mSubject); break;
                            case 140: body = getValue(); break;
                            case 1098:
                                while (nextTag(1098) != END) {
                                    if (tag == 1094) {
                                        html = getValueInt() == 2;
                                    } else if (tag == 1099) {
                                        body = getValue();
                                    } else if (tag == 1101) {
                                        if (getValueInt() == 1) {
                                            msg.mFlagLoaded = EmailContent$Message.FLAG_LOADED_PARTIAL;
                                            msg.mTruncated = 1;
                                        }
                                    } else {
                                        skipTag();
                                    }
                                }
                                break;
                            case 1102: case 134: attachments(msg, tag); break;
                            default: skipTag(); break;
                        }
                    }
                } else {
                    skipTag();
                }
            }
            // The conversation a message belongs to is its subject without "Re:" and the like.
            msg.mThreadTopic = Utility.stripLeadingLabel(msg.mSubject);
            if (html) {
                msg.mHtml = body;
            } else {
                msg.mText = body;
            }
            msg.updateSnippet(msg.mText, msg.mHtml);
            msg.mFlagAttachment = msg.mAttachments.isEmpty() ? 0 : 1;
            msg.save(mContext);
            added.add(msg.mId);
        }

        private String meetingInfo(String subject) {
            PackedString.Builder info = new PackedString.Builder();
            info.put("TITLE", subject);
            while (nextTag(162) != END) {
                switch (tag) {
                    case 177: info.put("DTSTART", getValue()); break;
                    case 158: info.put("DTEND", getValue()); break;
                    case 163: info.put("ORGMAIL", getValue()); break;
                    case 161: info.put("LOC", getValue()); break;
                    case 180: info.put("UID", getValue()); break;
                    default: skipTag(); break;
                }
            }
            return info.toString();
        }

        private void attachments(EmailContent$Message msg, int endTag) {
            while (nextTag(endTag) != END) {
                if (tag != 1103 && tag != 133) {
                    skipTag();
                    continue;
                }
                int attachmentTag = tag;
                EmailContent$Attachment att = new EmailContent$Attachment();
                att.mAccountKey = account.mId;
                while (nextTag(attachmentTag) != END) {
                    switch (tag) {
                        case 1104: case 135: att.mFileName = getValue(); break;
                        case 1105: case 137: att.mLocation = getValue(); break;
                        case 1100: case 136: att.mSize = Long.parseLong(getValue()); break;
                        case 1107: att.mContentId = getValue(); break;
                        default: skipTag(); break;
                    }
                }
                att.mMimeType = AttachmentUtilities.inferMimeType(att.mFileName, null);
                msg.mAttachments.add(att);
            }
        }
    }
}
