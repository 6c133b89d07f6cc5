package com.android.email;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import com.android.email.mail.MessageSync;
import com.android.email.mail.SmtpSender;
import com.android.email.mail.Store;
import com.android.email.mail.store.ServerStore;
import com.android.email.provider.RecentSentProvider;
import com.android.email.provider.RecentSentProvider$UpdateOperation;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.MessageFilter;
import com.android.exchange.EasSyncService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the screens do to mail. Local changes go into EmailProvider at once (in the background);
 * for IMAP accounts they reach the server with the next sync of the account. Server jobs
 * (sync, send, load more, download) run one at a time in the background and report to the
 * registered Results.
 */
public class Controller {
    private static final String TAG = "Controller";
    private static Controller sInstance;

    /** Read states set by the user and not yet written, by message id. */
    private static final ConcurrentHashMap<Long, Boolean> sPendingReadStates =
            new ConcurrentHashMap<Long, Boolean>();

    private final Context mContext;
    private final HashSet<Controller$Result> mListeners = new HashSet<Controller$Result>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    protected Controller(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Controller getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Controller(context);
        }
        return sInstance;
    }

    public void addResultCallback(Controller$Result listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeResultCallback(Controller$Result listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private ArrayList<Controller$Result> listeners() {
        synchronized (mListeners) {
            return new ArrayList<Controller$Result>(mListeners);
        }
    }

    private void run(Runnable job) {
        mExecutor.execute(job);
    }

    // ---- Local operations

    /** The read state the user set on a message while it is still being written, else null. */
    public static Boolean getPendingReadState(long messageId) {
        return sPendingReadStates.get(messageId);
    }

    public void setMessageRead(long messageId, boolean isRead) {
        setMessagesRead(new long[] { messageId }, isRead);
    }

    public void setMessagesRead(final long[] messageIds, final boolean isRead) {
        for (long id : messageIds) {
            sPendingReadStates.put(id, isRead);
        }
        run(new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("flagRead", isRead ? 1 : 0);
                for (long id : messageIds) {
                    MessageSync.updateMessage(mContext, id, cv, true);
                    sPendingReadStates.remove(id, isRead);
                }
            }
        });
    }

    public void setMessageFavorite(final long[] messageIds, final boolean isFavorite) {
        run(new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("flagFavorite", isFavorite ? 1 : 0);
                for (long id : messageIds) {
                    MessageSync.updateMessage(mContext, id, cv, true);
                }
            }
        });
    }

    /**
     * Keeps the user's answer to a meeting invitation (1 accept, 2 decline, 3 tentative) as
     * their attendee status on the invitation's event; clearUnread also marks the message read.
     */
    public void setMeetingResponse(final long messageId, final int response, boolean clearUnread) {
        if (clearUnread) {
            setMessageRead(messageId, true);
        }
        run(new Runnable() {
            public void run() {
                EmailContent$Message msg =
                        EmailContent$Message.restoreMessageWithId(mContext, messageId);
                Account account = msg == null ? null
                        : Account.restoreAccountWithId(mContext, msg.mAccountKey);
                String uid = msg == null || msg.mMeetingInfo == null ? null
                        : new PackedString(msg.mMeetingInfo).get("UID");
                if (account == null || uid == null) {
                    return;
                }
                ContentValues cv = new ContentValues();
                cv.put(CalendarContract.Attendees.ATTENDEE_STATUS, response == 1
                        ? CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED : response == 2
                        ? CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                        : CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
                mContext.getContentResolver().update(CalendarContract.Attendees.CONTENT_URI, cv,
                        CalendarContract.Attendees.ATTENDEE_EMAIL + "=? AND "
                                + CalendarContract.Attendees.EVENT_ID
                                + " IN (SELECT _id FROM Events WHERE sync_data2=?)",
                        new String[] { account.mEmailAddress, uid });
            }
        });
    }

    /**
     * Answers a meeting invitation to its organizer (the sender) with a mail whose subject
     * tells the answer. The message is marked read by setMeetingResponse, which the caller runs
     * beside this with the same clearUnread.
     */
    public void sendMeetingResponse(final long messageId, final int response,
            boolean clearUnread) {
        run(new Runnable() {
            public void run() {
                EmailContent$Message invite =
                        EmailContent$Message.restoreMessageWithId(mContext, messageId);
                Account account = invite == null ? null
                        : Account.restoreAccountWithId(mContext, invite.mAccountKey);
                if (account == null) {
                    return;
                }
                if (account.isEasAccount(mContext)) {
                    // The Exchange server answers the organizer (MeetingResponse counts 1
                    // accept, 2 tentative, 3 decline)
                    try {
                        new EasSyncService(mContext, account).sendMeetingResponse(invite,
                                response == 1 ? 1 : response == 2 ? 3 : 2);
                    } catch (IOException | IllegalStateException e) {
                        Log.w(TAG, "Meeting response failed: " + e);
                    }
                    return;
                }
                EmailContent$Message answer = new EmailContent$Message();
                answer.mAccountKey = account.mId;
                answer.mFrom = Address.pack(new Address[] {
                        new Address(account.mEmailAddress, account.getSenderName()) });
                answer.mTo = invite.mReplyTo != null ? invite.mReplyTo : invite.mFrom;
                answer.mSubject = mContext.getString(response == 1
                        ? R.string.meeting_accepted : response == 2 ? R.string.meeting_declined
                        : R.string.meeting_tentative, invite.mSubject);
                answer.mText = answer.mSubject;
                answer.mTimeStamp = System.currentTimeMillis();
                answer.mFlagRead = true;
                saveToMailbox(answer, 4);
                sendMessage(answer);
            }
        });
    }

    /** Flagging a message is marking it favorite. */
    public void setMessagesFlagged(long[] messageIds, boolean flagged) {
        setMessageFavorite(messageIds, flagged);
    }

    /** Sets (or with remove, clears) bits of a message's flags, to go to the server too. */
    public void setMessageFlag(long messageId, int flag, boolean remove) {
        changeFlags(messageId, flag, remove, true);
    }

    /** Sets (or with remove, clears) bits of a message's flags here only. */
    public void setLocalMessageFlag(long messageId, int flag, boolean remove) {
        changeFlags(messageId, flag, remove, false);
    }

    /**
     * A reply or forward left the outbox unsent: the bits it had set on its source message are
     * taken off again.
     */
    public void updateSourceMessageFlags(long sourceMessageId, int flags) {
        changeFlags(sourceMessageId, flags, true, true);
    }

    private void changeFlags(final long messageId, final int flag, final boolean remove,
            final boolean synced) {
        run(new Runnable() {
            public void run() {
                EmailContent$Message msg =
                        EmailContent$Message.restoreMessageWithId(mContext, messageId);
                if (msg == null) {
                    return;
                }
                ContentValues cv = new ContentValues();
                cv.put("flags", remove ? msg.mFlags & ~flag : msg.mFlags | flag);
                MessageSync.updateMessage(mContext, messageId, cv, synced);
            }
        });
    }

    public void deleteMessage(long messageId) {
        deleteMessages(new long[] { messageId });
    }

    public void deleteMessages(long accountId, long mailboxId, long[] messageIds) {
        deleteMessages(messageIds);
    }

    /**
     * Moves the messages to their account's Trash; messages in the Trash already, drafts and
     * unsent messages are deleted for good.
     */
    public void deleteMessages(final long[] messageIds) {
        run(new Runnable() {
            public void run() {
                for (long id : messageIds) {
                    EmailContent$Message msg =
                            EmailContent$Message.restoreMessageWithId(mContext, id);
                    if (msg == null) {
                        continue;
                    }
                    Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
                    int type = mailbox == null ? -1 : mailbox.mType;
                    if (type == 6 || type == 3 || type == 4) {
                        MessageSync.deleteMessage(mContext, id, msg.mServerId != null);
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("mailboxKey",
                                MessageSync.findOrCreateMailbox(mContext, msg.mAccountKey, 6));
                        MessageSync.updateMessage(mContext, id, cv, true);
                    }
                }
            }
        });
    }

    /** Moves the messages to another mailbox of their account. */
    public void moveMessages(final long[] messageIds, final long newMailboxId) {
        run(new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("mailboxKey", newMailboxId);
                for (long id : messageIds) {
                    MessageSync.updateMessage(mContext, id, cv, true);
                }
            }
        });
    }

    /**
     * Saves a new message (with its body) into the account's mailbox of the given type, which
     * is made when missing. The message gets its id; its uri is returned.
     */
    public Uri saveToMailbox(EmailContent$Message message, int mailboxType) {
        message.mMailboxKey = MessageSync.findOrCreateMailbox(mContext, message.mAccountKey,
                mailboxType);
        message.mFlagLoaded = 1;
        return message.save(mContext);
    }

    /** Moves a saved message into its account's Outbox and starts sending the Outbox. */
    public void sendMessage(EmailContent$Message message) {
        long outboxId = MessageSync.findOrCreateMailbox(mContext, message.mAccountKey, 4);
        ContentValues cv = new ContentValues();
        cv.put("mailboxKey", outboxId);
        MessageSync.updateMessage(mContext, message.mId, cv, false);
        message.mMailboxKey = outboxId;
        sendPendingMessages(message.mAccountKey);
    }

    // ---- Server operations

    /** Sends every message of the account's Outbox; the sent ones move to Sent. */
    public void sendPendingMessages(final long accountId) {
        run(new Runnable() {
            public void run() {
                sendOutbox(accountId);
            }
        });
    }

    /** Sends the Outbox, reporting each message and the end; returns the last failure. */
    private MessagingException sendOutbox(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        MessagingException failure =
                account == null ? new MessagingException("No account " + accountId) : null;
        long outboxId = Mailbox.findMailboxOfType(mContext, accountId, 4);
        if (account != null && outboxId != -1) {
            for (long messageId : MessageSync.messageIds(mContext, outboxId)) {
                if (MessageSync.hasPendingDownloads(mContext, messageId)) {
                    // Sent once its attachments are here.
                    continue;
                }
                for (Controller$Result l : listeners()) {
                    l.sendMailCallback(null, accountId, messageId, 0);
                }
                try {
                    sendOne(account, messageId);
                    for (Controller$Result l : listeners()) {
                        l.sendMailCallback(null, accountId, messageId, 100);
                    }
                    EmailEchoService.handleSendMailCallback(mContext, messageId);
                } catch (MessagingException e) {
                    Log.w(TAG, "Sending message " + messageId + " failed: " + e);
                    failure = e;
                    for (Controller$Result l : listeners()) {
                        l.sendMailCallback(e, accountId, messageId, 0);
                    }
                    // The message stays in the Outbox, marked as failed (-2), and the user is told.
                    ContentValues cv = new ContentValues();
                    cv.put("syncServerId", -2);
                    MessageSync.updateMessage(mContext, messageId, cv, false);
                    NotificationController.getInstance(mContext).notifyMailboxSyncError(accountId,
                            messageId, e);
                }
            }
        }
        for (Controller$Result l : listeners()) {
            l.sendMailCallback(failure, accountId, -1, failure == null ? 100 : 0);
        }
        return failure;
    }

    private void sendOne(Account account, long messageId) throws MessagingException {
        EmailContent$Message msg = EmailContent$Message.restoreMessageWithId(mContext, messageId);
        if (msg == null) {
            return;
        }
        EasSyncService eas = exchange(account.mId);
        if (eas != null) {
            // The server keeps the copy in its Sent Items
            try {
                ByteArrayOutputStream mime = new ByteArrayOutputStream();
                MessageSync.toMime(mContext, msg).getMessage().writeTo(mime);
                eas.sendMessage(mime.toByteArray());
            } catch (IOException | IllegalStateException | jakarta.mail.MessagingException e) {
                throw new MessagingException(1, e.toString(), e);
            }
        } else {
            new SmtpSender(mContext, account).sendMessage(MessageSync.toMime(mContext, msg));
        }
        RecentSentProvider.recordAddresses(mContext, RecentSentProvider$UpdateOperation.OUT,
                msg.mTo, msg.mCc, msg.mBcc);
        long sentId = MessageSync.findOrCreateMailbox(mContext, account.mId, 5);
        ContentValues cv = new ContentValues();
        cv.put("mailboxKey", sentId);
        cv.put("flagRead", 1);
        cv.putNull("syncServerId");
        MessageSync.updateMessage(mContext, messageId, cv, false);
        // An IMAP account keeps a copy in the server's Sent folder too.
        Mailbox sent = Mailbox.restoreMailboxWithId(mContext, sentId);
        if (sent != null && sent.mServerId != null && eas == null) {
            try {
                Store store = Store.getStore(account, mContext);
                MessageSync.appendToServer(mContext, store, sent, messageId);
            } catch (MessagingException e) {
                Log.w(TAG, "Copy to the server's Sent folder failed: " + e);
            }
        }
    }

    /** Reads the account's folder list from the server into its mailboxes. */
    public void updateMailboxList(final long accountId) {
        run(new Runnable() {
            public void run() {
                for (Controller$Result l : listeners()) {
                    l.updateMailboxListCallback(null, accountId, 0);
                }
                MessagingException result = null;
                try {
                    EasSyncService eas = exchange(accountId);
                    if (eas != null) {
                        eas.folderSync();
                    } else {
                        serverStore(accountId).updateMailboxList();
                    }
                } catch (MessagingException e) {
                    result = e;
                } catch (IOException | IllegalStateException e) {
                    // Unreachable, or an answer that can't be read
                    result = new MessagingException(1, e.toString(), e);
                }
                for (Controller$Result l : listeners()) {
                    l.updateMailboxListCallback(result, accountId, result == null ? 100 : 0);
                }
            }
        });
    }

    /**
     * Synchronizes a mailbox with its server folder: the account's local changes go to the
     * server first, then new messages come in and messages gone from the server go. Refreshing
     * the Outbox sends it.
     */
    public void updateMailbox(final long accountId, final long mailboxId,
            final boolean userRequest) {
        run(new Runnable() {
            public void run() {
                synchronizeMailbox(accountId, mailboxId);
            }
        });
    }

    /** Raises how many of a mailbox's newest messages are kept, then synchronizes it. */
    public void loadMoreMessages(final long mailboxId) {
        run(new Runnable() {
            public void run() {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                Account account = mailbox == null ? null
                        : Account.restoreAccountWithId(mContext, mailbox.mAccountKey);
                if (account != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("visibleLimit", MessageSync.visibleLimit(mailbox, account)
                            + MessageSync.downloadNumber(account));
                    mContext.getContentResolver().update(
                            ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId), cv, null,
                            null);
                }
                // A missing mailbox or account is reported by the sync.
                synchronizeMailbox(mailbox == null ? -1 : mailbox.mAccountKey, mailboxId);
            }
        });
    }

    private void synchronizeMailbox(long accountId, long mailboxId) {
        for (Controller$Result l : listeners()) {
            l.updateMailboxCallback(null, accountId, mailboxId, 0, 0, null);
        }
        ArrayList<Long> added = new ArrayList<Long>();
        MessagingException result = null;
        try {
            EasSyncService eas = exchange(accountId);
            ServerStore store = eas != null ? null : serverStore(accountId);
            Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
            if (mailbox == null) {
                throw new MessagingException("No mailbox " + mailboxId);
            }
            if (mailbox.mType == 4) {
                MessagingException failure = sendOutbox(accountId);
                if (failure != null) {
                    throw failure;
                }
            }
            if (eas != null) {
                if (mailbox.mServerId != null) {
                    eas.syncMailbox(mailbox, added);
                }
            } else {
                MessageSync.pushLocalChanges(mContext, store, accountId);
                if (mailbox.mServerId != null) {
                    MessageSync.synchronizeMailbox(mContext, store, mailbox, added);
                }
            }
        } catch (MessagingException e) {
            Log.w(TAG, "Sync of mailbox " + mailboxId + " failed: " + e);
            result = e;
            // Type 5: the server refused the account's login.
            if (e.getExceptionType() == 5) {
                NotificationController.getInstance(mContext).notifyLoginFailed(accountId);
            }
        } catch (IOException e) {
            Log.w(TAG, "Sync of mailbox " + mailboxId + " failed: " + e);
            result = new MessagingException(1, e.toString(), e);
        } catch (RuntimeException e) {
            Log.w(TAG, "Sync of mailbox " + mailboxId + " failed", e);
            result = new MessagingException(e.toString(), e);
        }
        for (Controller$Result l : listeners()) {
            l.updateMailboxCallback(result, accountId, mailboxId, result == null ? 100 : 0,
                    added.size(), added);
        }
    }

    /** Downloads the whole of a message that was synced in part, with its attachment list. */
    public void downloadFullMessage(final long messageId) {
        run(new Runnable() {
            public void run() {
                EmailContent$Message msg =
                        EmailContent$Message.restoreMessageWithId(mContext, messageId);
                long mailboxId = msg == null ? -1 : msg.mMailboxKey;
                MessagingException result = null;
                try {
                    if (msg == null) {
                        throw new MessagingException("No message " + messageId);
                    }
                    EasSyncService eas = exchange(msg.mAccountKey);
                    if (eas != null) {
                        eas.fetchMessage(msg);
                    } else {
                        MessageSync.downloadFullMessage(mContext, serverStore(msg.mAccountKey), msg);
                    }
                } catch (MessagingException e) {
                    result = e;
                } catch (IOException | IllegalStateException e) {
                    // Unreachable, or an answer that can't be read
                    result = new MessagingException(1, e.toString(), e);
                }
                for (Controller$Result l : listeners()) {
                    l.onFetchComplete(result, mailboxId, messageId);
                }
            }
        });
    }

    /** Downloads an attachment's content from the server into the app's files. */
    public void loadAttachment(final long attachmentId, final long messageId,
            final long accountId) {
        run(new Runnable() {
            public void run() {
                for (Controller$Result l : listeners()) {
                    l.loadAttachmentCallback(null, accountId, messageId, attachmentId, 0);
                }
                MessagingException result = null;
                try {
                    EmailContent$Attachment att =
                            EmailContent$Attachment.findById(mContext, attachmentId);
                    if (att == null) {
                        throw new MessagingException("No attachment " + attachmentId);
                    }
                    EasSyncService eas = exchange(accountId);
                    if (eas != null) {
                        eas.loadAttachment(att);
                    } else {
                        MessageSync.downloadAttachment(mContext, serverStore(accountId), att);
                    }
                } catch (MessagingException e) {
                    result = e;
                } catch (IOException | IllegalStateException e) {
                    // Unreachable, or an answer that can't be read
                    result = new MessagingException(1, e.toString(), e);
                }
                for (Controller$Result l : listeners()) {
                    l.loadAttachmentCallback(result, accountId, messageId, attachmentId,
                            result == null ? 100 : 0);
                }
                // A message waiting in the Outbox for this attachment can go now.
                EmailContent$Message owner =
                        EmailContent$Message.restoreMessageWithId(mContext, messageId);
                if (result == null && owner != null
                        && owner.mMailboxKey == Mailbox.findMailboxOfType(mContext, accountId, 4)) {
                    sendOutbox(accountId);
                }
            }
        });
    }

    /**
     * Searches the server folder of the filter's mailbox and puts what it finds into the
     * account's search mailbox (type 8), in place of an earlier search's results. Runs in the
     * caller's thread; returns how many messages were found.
     */
    public int searchMessages(long accountId, MessageFilter filter) throws MessagingException {
        ServerStore store = serverStore(accountId);
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, filter.mailboxId);
        if (mailbox == null || mailbox.mServerId == null) {
            throw new MessagingException("Mailbox " + filter.mailboxId + " is not on the server");
        }
        return MessageSync.searchMailbox(mContext, store, mailbox, filter);
    }

    /**
     * Out of office settings are an Exchange feature: loading reads the server's into the
     * account (request type 1), setting applies them on the server (request type 2).
     */
    public void loadOofSettings(final long accountId) {
        oof(accountId, 1, null);
    }

    public void setOofSettings(final long accountId, Bundle oofSettings) {
        oof(accountId, 2, oofSettings);
    }

    private void oof(final long accountId, final int requestType, final Bundle settings) {
        run(new Runnable() {
            public void run() {
                MessagingException result = null;
                try {
                    EasSyncService eas = exchange(accountId);
                    if (eas == null) {
                        throw new MessagingException("Out of office settings need an Exchange account");
                    }
                    boolean done = settings == null ? eas.loadOofSettings() : eas.setOofSettings(settings);
                    if (!done) {
                        throw new MessagingException("The server refused the out of office settings");
                    }
                } catch (MessagingException e) {
                    result = e;
                } catch (IOException | IllegalStateException e) {
                    // Unreachable, or an answer that can't be read
                    result = new MessagingException(1, e.toString(), e);
                }
                for (Controller$Result l : listeners()) {
                    l.settingOofCallback(result, accountId, requestType);
                }
            }
        });
    }

    /** The Exchange sync of the account, or null when it is no Exchange account. */
    private EasSyncService exchange(long accountId) throws MessagingException {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            throw new MessagingException("No account " + accountId);
        }
        return account.isEasAccount(mContext) ? new EasSyncService(mContext, account) : null;
    }

    private ServerStore serverStore(long accountId) throws MessagingException {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            throw new MessagingException("No account " + accountId);
        }
        Store store = Store.getStore(account, mContext);
        if (!(store instanceof ServerStore)) {
            throw new MessagingException("Account " + accountId + " is not synced by a mail store");
        }
        return (ServerStore) store;
    }
}
