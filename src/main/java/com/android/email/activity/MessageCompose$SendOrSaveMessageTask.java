package com.android.email.activity;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;

import com.android.common.contacts.DataUsageStatUpdater;
import com.android.email.chips.AsusChipsUtils;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.utility.TaskUtilities;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.teltario.laterhandle.DoItLaterHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Async task for saving or sending a message in the background.
 */
class MessageCompose$SendOrSaveMessageTask extends EmailAsyncTask<Void, Void, Long> {
    final MessageCompose activity;
    private final Context mContext;
    private final boolean sendMessage;
    private final long messageId;

    /**
     * sendMessage may be forced to false below, so the task then only saves the draft and
     * afterSave treats it as a save.
     */
    public MessageCompose$SendOrSaveMessageTask(MessageCompose activity, long messageId, boolean sendMessage) {
        super(null);
        this.activity = activity;
        // For test monkeys, disallow actually sending messages
        if (sendMessage && ActivityManager.isUserAMonkey()) {
            EmailLog.d("ExampleEmail", "Inhibiting send while monkey is in charge.");
            sendMessage = false;
        }
        this.messageId = messageId;
        this.sendMessage = sendMessage;
        mContext = activity.getApplicationContext();
        // Registers this task under messageId. afterSave removes the entry, and a later task for
        // the same id replaces it.
        MessageCompose.ACTIVE_SAVE_TASKS.put(messageId, this);
    }

    /**
     * Results are suppressed while the activity is being recreated for a configuration change or
     * is waiting for another activity's result.
     */
    private boolean canShowResult() {
        return !activity.isChangingConfigurations() && !activity.mAwaitingActivityResult;
    }

    /**
     * Marks the calendar event whose _id is stored in the draft's meeting info as deleted,
     * then updates the account's mailbox of type 65.
     */
    private void deleteCalendarEvent() {
        PackedString pack = new PackedString(activity.mDraftMessage.mMeetingInfo);
        // The stored _id must parse as a long; a non-numeric value makes Long.valueOf throw
        // NumberFormatException. A missing _id or account skips the whole update.
        String id = (String) pack.unpack().get("_id");
        if ((id != null) && (activity.mAccount != null)) {
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);
            activity.getContentResolver().update(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                            Long.valueOf(id)), cv, null, null);
            long mailboxId = Mailbox.findMailboxOfType(mContext,
                    activity.mAccount.mId, 65);
            activity.mController.updateMailbox(activity.mAccount.mId, mailboxId, false);
        }
    }

    @Override
    protected void onPostExecute(Long draftId) {
        afterSave(draftId);
    }

    /**
     * On UI thread after we finish saving or sending. Shows a toast after a save and, when a
     * send was requested, offers the Do It Later prompt for the message.
     */
    protected void afterSave(Long draftId) {
        // Always deregisters, even when nothing else runs.
        MessageCompose.ACTIVE_SAVE_TASKS.remove(messageId);

        // A save shows a toast; a send shows none.
        if (!sendMessage && canShowResult()) {
            Utility.showToast(mContext, 2131165811);
        }

        // The prompt is offered only for a send request, and mSendRequested is cleared only after
        // it is shown.
        if (!activity.mSendRequested)
            return;

        // view the Do It Later prompt is attached to
        final View sLayout = DoItLaterHelper.findAnchorView(activity);
        // recipients from the first non-empty list of to, cc, bcc
        List<Address> recipients = new ArrayList<>();
        // Only the first list with an unpackable address is used. If all three are empty,
        // recipients stays empty and the prompt gets a null name.
        if (activity.mDraftMessage.mTo != null && Address.unpackFirst(activity.mDraftMessage.mTo) != null) {
            recipients.addAll(Arrays.asList(Address.unpack(activity.mDraftMessage.mTo)));
        } else if (activity.mDraftMessage.mCc != null && Address.unpackFirst(activity.mDraftMessage.mCc) != null) {
            recipients.addAll(Arrays.asList(Address.unpack(activity.mDraftMessage.mCc)));
        } else if (activity.mDraftMessage.mBcc != null && Address.unpackFirst(activity.mDraftMessage.mBcc) != null) {
            recipients.addAll(Arrays.asList(Address.unpack(activity.mDraftMessage.mBcc)));
        }

        // check whether any recipient is a known address
        boolean isContact = false;

        for (Address address : recipients)
        {
            // The known-address map is matched in lower case with Locale.US, so the result does
            // not depend on the device locale.
            if (Utility.getVipAddressMap().containsKey(address.getAddress().toLowerCase(Locale.US)))
            {
                isContact = true;
                break;
            }
        }

        Bundle extras = TaskUtilities.createLaterBundle(
                recipients.size() > 0 ? recipients.get(0).toFriendly() : null, activity.mDraftMessage.mSubject,
                activity.mDraftMessage.mSnippet, 4,
                System.currentTimeMillis(), isContact);

        Intent intent = MessageCompose.createIntent(mContext);

        // draftId is the id returned by doInBackground, so the prompt's intent reopens this draft
        // for editing.
        intent.putExtra("message_id", draftId);
        intent.setAction("com.teltario.email.intent.action.EDIT_DRAFT");

        DoItLaterHelper.showLaterPrompt(mContext, sLayout, extras, activity, intent);
        activity.mSendRequested = false;
    }

    /**
     * This is called in a background thread to do the actual save or send.
     *
     * @param params ignored
     * @return returns the id of the saved message
     */
    @Override
    protected Long doInBackground(Void... params) {
        boolean downloadRequested = false;
        // Filling, saving and sending all happen under the draft's lock, so other code locking
        // mDraftMessage never sees it half-written.
        synchronized (activity.mDraftMessage) {
            activity.fillMessageFields(activity.mDraftMessage, activity.mAccount, activity.mAttachments.size() > 0 ? 1 : 0,
                    this.sendMessage);

            Uri draftUri;
            ContentResolver resolver = activity.getContentResolver();

            // Commit the Message to storage
            // This is done differently depending on whether it's the first save, or an update
            if (activity.mDraftMessage.isSaved()) {
                draftUri = ContentUris.withAppendedId(
                        EmailContent$Message.CONTENT_URI, activity.mDraftMessage.mId);
                // Only the changed message fields are written. The body columns go to the separate
                // Body row keyed by the message id.
                resolver.update(draftUri, activity.buildContentValues(activity.mDraftMessage), null, null);
                ContentValues values = new ContentValues();
                values.put("textContent", activity.mDraftMessage.mText);
                values.put("textReply", activity.mDraftMessage.mTextReply);
                values.put("htmlReply", activity.mDraftMessage.mHtmlReply);
                values.put("introText", activity.mDraftMessage.mIntroText);
                values.put("sourceMessageKey", activity.mDraftMessage.mSourceKey);
                EmailContent$Body.updateBodyWithMessageId(activity, activity.mDraftMessage.mId, values);
                // Recompute the snippet from the message text
                activity.mDraftMessage.updateSnippet(activity.mDraftMessage.mText, activity.mDraftMessage.mHtml);
                // Update the message with the snippet
                ContentValues contentValues = new ContentValues();
                contentValues.put("snippet", activity.mDraftMessage.mSnippet);
                resolver.update(draftUri, contentValues, null, null);
            } else {
                // Create a Message and potentially an associated Body in the drafts mailbox (type 3)
                draftUri = activity.mController.saveToMailbox(activity.mDraftMessage, 3);
                // The body file and changed fields are written after saveToMailbox, using the mId
                // the saved draft then holds.
                activity.updateDraftBodyFile(activity.mDraftMessage.mId);
                resolver.update(draftUri, activity.buildContentValues(activity.mDraftMessage), null, null);
            }
            // The message is committed before this loop because each unsaved attachment takes
            // mDraftMessage.mId as its message key.
            for (EmailContent$Attachment attachment : activity.mAttachments) {
                // Bit 4 is set when there is no content URI and bit 0x100 is clear. It is cleared
                // once a content URI exists, so repeated saves do not keep stale requests.
                if (attachment.mContentUri == null && (attachment.mFlags & 0x100) == 0) {
                    // Content not available locally - request a forward download
                    attachment.mFlags |= 4;
                    EmailLog.d("ExampleEmail",
                            "Requesting download of attachment #" + attachment.mId);
                    downloadRequested = true;
                } else if (attachment.mContentUri != null &&
                        (attachment.mFlags & 4) != 0) {
                    // Content is available, so the download request is cleared
                    attachment.mFlags &= ~4;
                }
                if (!attachment.isSaved()) {
                    // Write the attachment to the database
                    attachment.mMessageKey = activity.mDraftMessage.mId;
                    attachment.save(mContext);
                }
            }
            if (sendMessage) {
                // Delete the calendar event referenced by a meeting message
                if ((activity.mDraftMessage.mFlags & 0xa0) != 0) {
                    deleteCalendarEvent();
                }
                if (downloadRequested) {
                    Utility.showToast(activity, 2131165796);
                }
                if (activity.mDraftMessage.mSourceKey > 0
                        && Utility.getTypeFromFlags(activity.mDraftMessage.mFlags) != 0) {
                    int messageFlag = Utility.getTypeFromFlags(activity.mDraftMessage.mFlags);
                    // When disconnected, the answered flag is also set locally. setMessageFlag
                    // runs either way.
                    if (!activity.mConnectivityManager.isConnected())
                        activity.mController.setLocalMessageFlag(activity.mDraftMessage.mSourceKey,
                                messageFlag, false);
                    activity.mController.setMessageFlag(activity.mDraftMessage.mSourceKey,
                            messageFlag, false);
                }
                // Send happens after the draft and attachments are stored, so it works on the
                // committed message.
                activity.mController.sendMessage(activity.mDraftMessage);

                // Collect the to/cc/bcc addresses for contact usage statistics
                List addrs = new ArrayList();
                // Each non-empty field adds one packed string, so the list has zero to three
                // entries.
                if (AsusChipsUtils.hasChips(activity.mToLayout)) {
                    addrs.add(Address.pack(AsusChipsUtils.toAddressArray(activity.mToAddresses)));
                }
                if (AsusChipsUtils.hasChips(activity.mCcLayout)) {
                    addrs.add(Address.pack(AsusChipsUtils.toAddressArray(activity.mCcAddresses)));
                }
                if (AsusChipsUtils.hasChips(activity.mBccLayout)) {
                    addrs.add(Address.pack(AsusChipsUtils.toAddressArray(activity.mBccAddresses)));
                }
                DataUsageStatUpdater statsUpdater = new DataUsageStatUpdater(mContext);
                statsUpdater.a(addrs);
            }

            // Returned for both save and send, and passed on to afterSave.
            return activity.mDraftMessage.mId;
        }
    }
}
