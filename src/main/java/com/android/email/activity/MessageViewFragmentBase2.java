package com.android.email.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.email.Controller;
import com.android.email.Controller$Result;
import com.android.email.ControllerResultUiThreadWrapper;
import com.android.email.MessageListContext;
import com.android.email.R;
import com.android.email.RefreshManager;
import com.android.email.chips.AsusChipsEntry;
import com.android.email.chips.AsusChipsTextView$RecipientCallFrom;
import com.android.email.chips.AsusChipsTextView$RecipientType;
import com.android.email.chips.AsusChipsUtils;
import com.android.email.chips.ChipsActionDialog;
import com.android.email.chips.ChipsActionDialog$ChipsActionCallBack;
import com.android.email.chips.ChipsActionDialog$RecipientAction;
import com.android.email.chips.ContactsGroupListDialog;
import com.android.email.mail.MessageSync;
import com.android.email.view.MessageActionView;
import com.android.email.view.MessageViewItemHeader;
import com.android.email.view.MessageViewItemHeader$OnItemHeaderLongClickListener;
import com.android.email.view.RigidWebViewWrapper;
import com.android.email.view.RigidWebViewWrapper$IQuotedText;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.CalendarUtilities;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows one message: its header, its body in a RigidWebViewWrapper, its attachments and the
 * meeting bar of an invitation. The other messages of its group (same topic or same sender, as
 * the list groups them) can be shown in its place. A message synced in part is asked in full from
 * the Controller, and shown again when it arrives.
 */
public abstract class MessageViewFragmentBase2 extends Fragment implements View.OnClickListener,
        ChipsActionDialog$ChipsActionCallBack {
    /** Display states: the message, the message while its full text is fetched, a meeting. */
    static final int DISPLAY_MESSAGE = 0;
    static final int DISPLAY_LOADING = 1;
    static final int DISPLAY_MEETING = 2;

    private static final String BUNDLE_PENDING_IDS = "MessageViewFragmentBase2.pendingMessageIds";

    protected Context mContext;
    protected View mMainView;
    protected MessageViewFragmentBase2$MessageHeader mHeader;
    protected MessageViewFragmentBase2$MeetingResponder mMeetingResponder;

    /** Messages the user marked unread here, which the list still has to show as unread. */
    protected final Set<Long> pendingMessageIds = new HashSet<Long>();

    /** Start of the meeting from the calendar, and from the invitation when it has none. */
    protected long meetingStartTime;
    protected long meetingStartFallback;

    private MessageViewFragmentBase2$Callback mCallback =
            MessageViewFragmentBase2$EmptyCallback.INSTANCE;
    private EmailContent$Message mMessage;
    /** The sender, as the chip action dialog found it in the contacts. */
    private AsusChipsEntry mSenderEntry;
    private int mDisplayState = DISPLAY_MESSAGE;
    /** The message ids of the group shown, newest first. */
    private final ArrayList<Long> mGroupIds = new ArrayList<Long>();

    private RigidWebViewWrapper mBodyView;
    private MessageActionView mMessageActionView;
    private LinearLayout mAttachmentsView;
    private View mMeetingBar;
    private View mShowQuotedText;
    private EmailAsyncTask<Void, Void, Object[]> mLoadTask;
    private Controller$Result mControllerResult;
    /** The message last asked in full, so that one still partial after it is not asked again. */
    private long mFetchRequestedId = -1;
    /** The mailbox refreshMessage asked the Controller to synchronize, until it is done. */
    private long mSyncRequestedId = -1;

    public void setCallback(MessageViewFragmentBase2$Callback callback) {
        mCallback = (callback == null) ? MessageViewFragmentBase2$EmptyCallback.INSTANCE : callback;
    }

    /** The id of the message to show (and, once shown, of the message shown). */
    public abstract long getMessageId();

    public abstract MessageListContext getListContext();

    /** Reads the message to show from the provider; runs off the UI thread. */
    protected abstract EmailContent$Message loadMessage(Activity activity);

    /** isRead picks "mark unread" over "mark read"; flag 1 "remove flag" over "add flag". */
    protected abstract void showLongPressMenu(long messageId, long position,
            long messageIdInListCursor, boolean isRead, int flag, String msgHashCode);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
        mControllerResult = new ControllerResultUiThreadWrapper(new android.os.Handler(),
                new MessageViewFragmentBase2$ControllerResults(this));
        Controller.getInstance(mContext).addResultCallback(mControllerResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.message_view_fragment, container, false);
        mBodyView = (RigidWebViewWrapper) mMainView.findViewById(R.id.message_content);
        mMessageActionView = (MessageActionView) mMainView.findViewById(R.id.message_action_view);
        mAttachmentsView = (LinearLayout) mMainView.findViewById(R.id.attachments);
        mMeetingBar = mMainView.findViewById(R.id.meeting_bar);
        mShowQuotedText = mMainView.findViewById(R.id.show_quoted_text);
        mShowQuotedText.setOnClickListener(this);
        boolean multiTouch = getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        mBodyView.configure(multiTouch, getResources().getInteger(R.integer.message_view_text_zoom),
                new MessageViewFragmentBase2$PageCallback(this));
        mBodyView.setQuotedTextListener(new RigidWebViewWrapper$IQuotedText() {
            @Override
            public void onQuotedTextChanged(boolean hasQuotedText) {
                mShowQuotedText.setVisibility(hasQuotedText ? View.VISIBLE : View.GONE);
            }
        });
        return mMainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoad();
        UiUtilities.installFragment(this);
    }

    @Override
    public void onDestroyView() {
        UiUtilities.uninstallFragment(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasCurrentMessage()) {
            updateMenuVisibility();
        }
    }

    @Override
    public void onDestroy() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        Controller.getInstance(mContext).removeResultCallback(mControllerResult);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray(BUNDLE_PENDING_IDS, Utility.toPrimitiveLongArray(pendingMessageIds));
    }

    protected void restoreInstanceState(Bundle savedInstanceState) {
        long[] ids = savedInstanceState.getLongArray(BUNDLE_PENDING_IDS);
        if (ids != null) {
            for (long id : ids) {
                pendingMessageIds.add(id);
            }
        }
    }

    /** Loads the message, its mailbox, body, attachments and group, and shows them. */
    private void startLoad() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        final Activity activity = getActivity();
        mLoadTask = new EmailAsyncTask<Void, Void, Object[]>(null) {
            @Override
            protected Object[] doInBackground(Void... params) {
                EmailContent$Message message = loadMessage(activity);
                if (message == null) {
                    return null;
                }
                return new Object[] {
                        message,
                        Mailbox.restoreMailboxWithId(mContext, message.mMailboxKey),
                        EmailContent$Body.restoreBodyWithMessageId(mContext, message.mId),
                        EmailContent$Attachment.restoreAttachmentsWithMessageId(mContext,
                                message.mId),
                        loadGroupIds(message),
                        meetingStart(message) };
            }

            @Override
            protected void onSuccess(Object[] result) {
                if (!isAdded()) {
                    return;
                }
                if (result == null) {
                    Utility.showToast(mContext, R.string.message_view_load_error);
                    return;
                }
                EmailContent$Message message = (EmailContent$Message) result[0];
                mGroupIds.clear();
                mGroupIds.addAll((ArrayList<Long>) result[4]);
                onMessageLoaded(message);
                meetingStartTime = ((long[]) result[5])[0];
                meetingStartFallback = ((long[]) result[5])[1];
                onMailboxLoaded(message.mMailboxKey, (Mailbox) result[1]);
                showBody(message, (EmailContent$Body) result[2],
                        (EmailContent$Attachment[]) result[3]);
            }
        };
        mLoadTask.executeParallel();
    }

    /** The group of the message as the list groups it: by topic (1) or by sender (4). */
    private ArrayList<Long> loadGroupIds(EmailContent$Message message) {
        ArrayList<Long> ids = new ArrayList<Long>();
        MessageListContext listContext = getListContext();
        int grouping = listContext == null ? 0 : listContext.getGroupingMode();
        String column = grouping == 1 ? "threadTopic" : grouping == 4 ? "displayName" : null;
        String value = grouping == 1 ? message.mThreadTopic : message.mDisplayName;
        if (column != null && value != null) {
            Cursor c = mContext.getContentResolver().query(EmailContent$Message.CONTENT_URI,
                    new String[] { "_id" }, "mailboxKey=? AND " + column + "=?",
                    new String[] { Long.toString(message.mMailboxKey), value }, "timeStamp DESC");
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        ids.add(c.getLong(0));
                    }
                } finally {
                    c.close();
                }
            }
        }
        if (!ids.contains(message.mId)) {
            ids.add(message.mId);
        }
        return ids;
    }

    /**
     * The invitation's start as the calendar has it, and as the invitation has it; 0s when it
     * isn't an invitation.
     */
    private long[] meetingStart(EmailContent$Message message) {
        if ((message.mFlags & 4) == 0 || message.mMeetingInfo == null) {
            return new long[] { 0, 0 };
        }
        PackedString info = new PackedString(message.mMeetingInfo);
        boolean allDay = "1".equals(info.get("ALLDAY"));
        Long start = Utility.queryLong(mContext, CalendarContract.Events.CONTENT_URI,
                new String[] { CalendarContract.Events.DTSTART }, "sync_data2=?",
                new String[] { String.valueOf(info.get("UID")) }, null, 0);
        return new long[] { start == null ? 0 : start,
                CalendarUtilities.parseDateTime(info.get("DTSTART"), allDay) };
    }

    protected void onMessageLoaded(EmailContent$Message message) {
        mMessage = message;
        mMeetingResponder = new MessageViewFragmentBase2$MeetingResponder(mContext,
                message.mAccountKey);
        resetFlagState();
        boolean fetch = message.mFlagLoaded == EmailContent$Message.FLAG_LOADED_PARTIAL
                && mFetchRequestedId != message.mId;
        setDisplayState(fetch ? DISPLAY_LOADING : DISPLAY_MESSAGE);
        bindHeader(new MessageViewFragmentBase2$MessageHeader(message.mId, message.mSubject,
                mMainView.findViewById(R.id.message_header_view)));
        refreshMessageState(message);
        if (fetch) {
            mFetchRequestedId = message.mId;
            getMessageController().downloadFullMessage(message.mId);
        }
        if (!message.mFlagRead) {
            markCurrentRead();
        }
        updateMenuVisibility();
    }

    /** Called once the mailbox of the message shown is read, for the subclass to follow it. */
    protected void onMailboxLoaded(long mailboxId, Mailbox mailbox) {
    }

    private void showBody(EmailContent$Message message, EmailContent$Body body,
            EmailContent$Attachment[] attachments) {
        String html = body == null ? null : body.mHtmlContent;
        if (html == null) {
            String text = body == null || body.mTextContent == null ? "" : body.mTextContent;
            html = "<html><head></head><body>"
                    + TextUtils.htmlEncode(text).replace("\n", "<br>") + "</body></html>";
        }
        mShowQuotedText.setVisibility(View.GONE);
        mBodyView.loadDummyData();
        mBodyView.loadRawData(message.mId, html, false);

        mAttachmentsView.removeAllViews();
        for (final EmailContent$Attachment attachment : attachments) {
            if (attachment.mContentId != null && attachment.mContentUri != null) {
                mBodyView.replaceInlineImage(attachment);
            } else if (attachment.mContentId != null) {
                // An inline image comes down like any attachment and shows when it is here.
                requestDownload(attachment);
            }
            if (attachment.mContentId == null) {
                TextView row = new TextView(getActivity());
                row.setText(getString(R.string.message_view_attachment,
                        attachment.mFileName, attachment.mSize));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAttachment(attachment);
                    }
                });
                mAttachmentsView.addView(row);
            }
        }
        mAttachmentsView.setVisibility(mAttachmentsView.getChildCount() > 0
                ? View.VISIBLE : View.GONE);
    }

    /**
     * An attachment row tapped: one that is here opens in an app that views its type, with a
     * grant to read it; one that isn't is saved first (AttachmentDownloadService downloads it).
     */
    void openAttachment(EmailContent$Attachment attachment) {
        if (attachment.mContentUri == null) {
            requestDownload(attachment);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(AttachmentUtilities.getAttachmentUri(attachment.mAccountKey,
                attachment.mId), attachment.mMimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utility.showToast(mContext, R.string.no_apps_face_alert);
        }
    }

    /** The user asks for the attachment: EmailProvider hands it to AttachmentDownloadService. */
    private void requestDownload(EmailContent$Attachment attachment) {
        ContentValues cv = new ContentValues();
        cv.put("flags", attachment.mFlags | MessageSync.FLAG_DOWNLOAD_USER_REQUEST);
        EmailContent$Attachment.update(mContext, EmailContent$Attachment.CONTENT_URI,
                attachment.mId, cv);
    }

    /** A download of an attachment of the message shown ended: the view shows it as it is now. */
    void onAttachmentLoaded(long messageId) {
        if (isAdded() && mMessage != null && mMessage.mId == messageId) {
            startLoad();
        }
    }

    public void bindHeader(MessageViewFragmentBase2$MessageHeader header) {
        if (mHeader != null) {
            unbindHeaderViews(mHeader);
        }
        mHeader = header;
        if (mMessage != null && mMessage.mId == header.messageId) {
            View view = header.mHeaderView;
            ((TextView) view.findViewById(R.id.subject)).setText(header.subject);
            Address[] from = Address.unpack(mMessage.mFrom);
            ((TextView) view.findViewById(R.id.from)).setText(
                    from != null && from.length > 0 ? from[0].toFriendly() : "");
            ((TextView) view.findViewById(R.id.datetime)).setText(
                    DateUtils.formatDateTime(mContext, mMessage.mTimeStamp,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
        bindHeaderViews(header);
    }

    /** Sets the listeners of the header's views. */
    protected void bindHeaderViews(MessageViewFragmentBase2$MessageHeader header) {
        // The sender is a chip: a tap lists what can be done with the address.
        header.mHeaderView.findViewById(R.id.from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Address sender = hasCurrentMessage() ? Address.unpackFirst(mMessage.mFrom) : null;
                if (sender != null) {
                    ChipsActionDialog dialog = ChipsActionDialog.newInstance(
                            AsusChipsUtils.createEntry(sender, -1L, null), AsusChipsTextView$RecipientType.RECIPIENT_TO,
                            AsusChipsTextView$RecipientCallFrom.CALL_FROM_VIEW_MAIL, null);
                    dialog.restoreState(dialog.getArguments());
                    dialog.setTargetFragment(MessageViewFragmentBase2.this, 0);
                    dialog.initActions(getActivity());
                    dialog.show(getFragmentManager(), "dialogChipAction");
                }
            }
        });
        ((MessageViewItemHeader) header.mHeaderView).setOnItemHeaderLongClickListener(
                new MessageViewItemHeader$OnItemHeaderLongClickListener() {
            @Override
            public void onItemHeaderLongClick(View v) {
                if (hasCurrentMessage()) {
                    EmailContent$Message m = mMessage;
                    showLongPressMenu(m.mId, mGroupIds.indexOf(m.mId), m.mId, m.mFlagRead,
                            m.mFlagFavorite ? 1 : 0, m.mSubject);
                }
            }
        });
    }

    /** The sender chip's action: chosen in its dialog, done here. */
    @Override
    public void onActionSelected(ChipsActionDialog$RecipientAction action) {
        String address = mSenderEntry == null ? null : mSenderEntry.getEmailAddress();
        if (address == null || getActivity() == null) {
            return;
        }
        switch (action) {
            case ACTION_SEND_MESSAGE:
                AsusChipsUtils.composeTo(getActivity(), address);
                break;
            case ACTION_COPY:
                AsusChipsUtils.copyToClipboard(getActivity(), address);
                break;
            case ACTION_VIEW_GAL_CONTACT_CARD:
            case ACTION_VIEW_CONTACT:
                if (mSenderEntry.getContactId() > 0) {
                    AsusChipsUtils.viewContact(getActivity(), mSenderEntry.getContactId(), getView());
                } else {
                    AsusChipsUtils.createContact(getActivity(), mSenderEntry.getAddress().getPersonal(), address);
                }
                break;
            case ACTION_CREATE_CONTACT:
                AsusChipsUtils.createContact(getActivity(), mSenderEntry.getAddress().getPersonal(), address);
                break;
            case ACTION_ADD_TO_CONTACT:
                AsusChipsUtils.addToContact(getActivity(), address);
                break;
            case ACTION_ADD_TO_GROUP:
                ContactsGroupListDialog.newInstance(mSenderEntry,
                        Account.restoreAccountWithId(getActivity(), mMessage.mAccountKey))
                        .show(getFragmentManager(), "dialoggrouplist");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionCancelled() {
    }

    @Override
    public void onEntryChanged(AsusChipsEntry entry) {
        mSenderEntry = entry;
    }

    protected void unbindHeaderViews(MessageViewFragmentBase2$MessageHeader header) {
        ((MessageViewItemHeader) header.mHeaderView).setOnItemHeaderLongClickListener(null);
    }

    public boolean hasCurrentMessage() {
        return mMessage != null;
    }

    public EmailContent$Message getCurrentMessage() {
        return mMessage;
    }

    public MessageActionView getMessageActionView() {
        return mMessageActionView;
    }

    protected Controller getMessageController() {
        return Controller.getInstance(mContext);
    }

    protected long getAccountId() {
        if (mMessage != null) {
            return mMessage.mAccountKey;
        }
        MessageListContext listContext = getListContext();
        return listContext == null ? -1 : listContext.mAccountId;
    }

    protected boolean isUnread() {
        return mMessage != null && !mMessage.mFlagRead;
    }

    /** The meeting bar shows in DISPLAY_MEETING; DISPLAY_LOADING shows the fetch is running. */
    protected void setDisplayState(int state) {
        mDisplayState = state;
        mMeetingBar.setVisibility(state == DISPLAY_MEETING ? View.VISIBLE : View.GONE);
        mMainView.findViewById(R.id.loading_progress).setVisibility(
                state == DISPLAY_LOADING ? View.VISIBLE : View.GONE);
    }

    /** Shows the message's read, favorite and meeting state. */
    protected void refreshMessageState(EmailContent$Message message) {
        if (mHeader != null) {
            ImageView star = (ImageView) mHeader.mHeaderView.findViewById(R.id.favorite);
            star.setImageResource(message.mFlagFavorite ? R.drawable.ic_favorite_on
                    : R.drawable.ic_favorite_off);
        }
        if (mMessageActionView != null) {
            mMessageActionView.setButtonStates(true, message.mFlagRead, true,
                    message.mFlagFavorite);
        }
        if (mDisplayState == DISPLAY_MEETING) {
            ((TextView) mMainView.findViewById(R.id.header_meeting_process)).setText(
                    (message.mFlags & 8) != 0 ? R.string.message_view_meeting_cancelled
                            : R.string.message_view_meeting_info);
        }
    }

    /** A message's read state changed here: the view shown follows it. */
    protected void updateListState(long messageId, boolean isRead) {
        if (mMessage != null && mMessage.mId == messageId) {
            mMessage.mFlagRead = isRead;
            refreshMessageState(mMessage);
        }
        updateMenuVisibility();
    }

    /** A message's favorite flag changed; isCurrent tells it was changed on the message shown. */
    protected void applyFlagChange(long messageId, boolean isFavorite, boolean isCurrent) {
        if (mMessage != null && (isCurrent || mMessage.mId == messageId)) {
            mMessage.mFlagFavorite = isFavorite;
            refreshMessageState(mMessage);
        }
    }

    /** The message is gone (deleted or moved): another of the group shows in its place. */
    protected void removeFromList(long messageId) {
        int index = mGroupIds.indexOf(messageId);
        if (index < 0) {
            return;
        }
        mGroupIds.remove(index);
        pendingMessageIds.remove(messageId);
        if (mMessage != null && mMessage.mId == messageId && !mGroupIds.isEmpty()) {
            showGroupMessage(mGroupIds.get(Math.min(index, mGroupIds.size() - 1)));
        }
    }

    /**
     * Reads the message shown again from its server: one synced in part is asked in full; for
     * any other its mailbox is synchronized (flags changed and messages gone there come here),
     * then it is read again.
     */
    protected void refreshMessage() {
        if (mMessage != null
                && mMessage.mFlagLoaded == EmailContent$Message.FLAG_LOADED_PARTIAL) {
            setDisplayState(DISPLAY_LOADING);
            mFetchRequestedId = mMessage.mId;
            getMessageController().downloadFullMessage(mMessage.mId);
        } else if (mMessage != null && mMessage.mServerId != null) {
            mSyncRequestedId = mMessage.mMailboxKey;
            RefreshManager.getInstance(mContext).refreshMessageList(mMessage.mAccountKey,
                    mMessage.mMailboxKey, true);
        } else {
            startLoad();
        }
    }

    /**
     * The Controller finished synchronizing a mailbox: after the one refreshMessage asked, the
     * message is read again (a failure the screen's refresh listeners show).
     */
    void onMailboxSynced(long mailboxId) {
        if (isAdded() && mailboxId == mSyncRequestedId) {
            mSyncRequestedId = -1;
            startLoad();
        }
    }

    /** The Controller finished fetching a message. */
    void onFetchComplete(MessagingException result, long messageId) {
        if (!isAdded() || mMessage == null || mMessage.mId != messageId) {
            return;
        }
        if (result != null) {
            setDisplayState(DISPLAY_MESSAGE);
            Utility.showToast(mContext, R.string.message_view_fetch_error);
        } else {
            startLoad();
        }
    }

    protected void resetFlagState() {
        meetingStartFallback = 0;
        setDisplayState(DISPLAY_MESSAGE);
    }

    protected void updateMenuVisibility() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void markCurrentRead() {
        getMessageController().setMessageRead(mMessage.mId, true);
        mMessage.mFlagRead = true;
        refreshMessageState(mMessage);
    }

    private void showGroupMessage(long messageId) {
        bindHeader(new MessageViewFragmentBase2$MessageHeader(messageId, null,
                mHeader.mHeaderView));
        startLoad();
    }

    public boolean hasPreviousMessage() {
        return mMessage != null && mGroupIds.indexOf(mMessage.mId) > 0;
    }

    public boolean hasNextMessage() {
        int index = mMessage == null ? -1 : mGroupIds.indexOf(mMessage.mId);
        return index >= 0 && index < mGroupIds.size() - 1;
    }

    public boolean isMessageViewable(long messageId) {
        return mGroupIds.contains(messageId);
    }

    /**
     * The selected messages are leaving the list: shows the nearest message of the group before
     * the one shown that is not selected. False when there is none.
     */
    public boolean handleSelectionByGroup(Set selectedMessages) {
        return showUnselected(selectedMessages, -1);
    }

    /** As handleSelectionByGroup, looking after the message shown. */
    public boolean handleSelectionByMessage(Set selectedMessages) {
        return showUnselected(selectedMessages, 1);
    }

    private boolean showUnselected(Set selectedMessages, int step) {
        int index = mMessage == null ? -1 : mGroupIds.indexOf(mMessage.mId);
        if (index < 0) {
            return false;
        }
        if (!selectedMessages.contains(mMessage.mId)) {
            return true;
        }
        for (int i = index + step; i >= 0 && i < mGroupIds.size(); i += step) {
            if (!selectedMessages.contains(mGroupIds.get(i))) {
                showGroupMessage(mGroupIds.get(i));
                return true;
            }
        }
        return false;
    }

    /** A link in the body: the host may open it; the view itself never leaves the message. */
    boolean onUrlClicked(String url) {
        mCallback.handleLink(url);
        return true;
    }

    /** The body is laid out at its height: the menu items that act on it may now show. */
    void onContentShown() {
        updateMenuVisibility();
    }

    /** An image that was not loaded was clicked: the body's images are loaded. */
    void onImageClicked() {
        mBodyView.webView.getSettings().setBlockNetworkImage(false);
        mBodyView.webView.getSettings().setBlockNetworkLoads(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.show_quoted_text) {
            mBodyView.displayQuotedHistory();
            mShowQuotedText.setVisibility(View.GONE);
        }
    }
}
