package com.android.email.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.android.email.Email;
import com.android.email.MessageListContext;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.dependedpackages.DependedPackageManager;
import com.android.email.dependedpackages.OmletPackageInfo;
import com.android.email.utils.EmailLog;
import com.android.email.utils.FeatureHighlightUtilities;
import com.android.email.utils.ThemeUtils;
import com.android.email.utils.Utils;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.CalendarUtilities;
import com.android.emailcommon.utility.Utility;
import com.teltario.laterhandle.DoItLaterHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class MessageViewFragment2 extends MessageViewFragmentBase2 implements
        PopupMenu.OnMenuItemClickListener, EmailDialogFragment.Callback,
        MessageLongPressDialogFragment.Callback, MoveMessageToDialog$Callback {

    private static final int CALENDAR_MEETING_DIALOG = 3;

    boolean headerButtonsVisible;

    private View headerViewOne;
    private View headerViewTwo;
    private View headerViewThree;

    private View dialogViewOne;
    private View dialogViewTwo;
    private View dialogViewThree;

    private boolean moveEnabled;

    private MessageViewFragment2$Callback callback = MessageViewFragment2$EmptyCallback.EMPTY;

    private boolean isRead = true;

    private boolean markedUnread;

    private Context appContext;

    private HashSet featureMenuItemNames;

    private HashSet featureMenuItemDescriptions;

    private boolean useThemeIcons;

    private MenuItem moveMenuItem = null;
    private boolean showFeatureHighlight= false;

    private boolean deleteEventByUid(String uid) {

        Long event = Utility.queryLong(mContext, CalendarContract.Events.CONTENT_URI,
                CalendarUtilities.ID_PROJECTION, "sync_data2=?",
                new String[] { uid }, null, 0);

        if (event != null) {
            if (CalendarUtilities.isEventDeletable(mContext, event)) {
                final ContentResolver cr = mContext.getContentResolver();
                final Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                        event);
                cr.delete(eventUri, null, null);
                removeCurrentMessage();
                return true;
            }
        }

        return false;
    }

    private void postOverflowIconUpdate(final boolean highlight) {
        final String desc = getString(R.string.action_menu_overflow_description);
        final ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();

        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<View> outViews = new ArrayList<>();
                    decor.findViewsWithText(outViews, desc,
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                    if (outViews.isEmpty() == false) {
                        ImageButton imgBtn = (ImageButton) outViews.get(0);
                        if (highlight && ThemeUtils.isDarkTheme()) {
                            imgBtn.setImageResource(R.drawable.ic_menu_overflow_holo_new_feature);
                        } else if (highlight && !ThemeUtils.isDarkTheme()) {
                            imgBtn.setImageResource(R.drawable.ic_menu_overflow_holo_light_new_feature);
                        } else if (!highlight && ThemeUtils.isDarkTheme()) {
                            imgBtn.setImageResource(R.drawable.ic_menu_overflow_holo);
                        } else {
                            imgBtn.setImageResource(R.drawable.ic_menu_overflow_holo_light);
                        }
                    }
                } catch (Exception e) {
                    EmailLog.e("AsusEmail", "Exception in setNewFeatureOverflowImage(boolean) ", e);
                }
            }
        }, 1);
    }

    public static MessageViewFragment2 newInstance(MessageListContext listContext, long messageId) {
        if (messageId == -1) {
            throw new IllegalArgumentException();
        }

        MessageViewFragment2 f = new MessageViewFragment2();

        Bundle args = new Bundle();
        args.putLong("messageId", messageId);
        args.putParcelable("listContext", listContext);
        f.setArguments(args);

        return f;
    }

    /**
     * Set a new callback.
     */
    public void setCallback(MessageViewFragment2$Callback callback) {
        this.callback = (callback == null) ? MessageViewFragment2$EmptyCallback.EMPTY : callback;

        super.setCallback(this.callback);
    }

    @Override
    public void bindHeader(MessageViewFragmentBase2$MessageHeader header) {
        messageId = header.messageId;
        Preferences.getInstance(mContext).incrementFolderMessageCount();
        super.bindHeader(header);
    }

    @Override
    protected void bindHeaderViews(MessageViewFragmentBase2$MessageHeader mHeader) {
        super.bindHeaderViews(mHeader);

        // Set up click listeners so the view can be pressed
        View starsContainer = UiUtilities.getView(mHeader.mHeaderView, R.id.favorite_container);
        starsContainer.setOnClickListener(this);
        starsContainer.setFocusable(true);

        headerViewOne = UiUtilities.getViewOrNull(mHeader.mHeaderView, R.id.handle_meeting_invite_1);
        if (headerViewOne != null) {
            headerViewOne.setOnClickListener(this);
        }

        headerViewTwo = UiUtilities.getViewOrNull(mHeader.mHeaderView, R.id.handle_meeting_invite_2);
        if (headerViewTwo != null) {
            headerViewTwo.setOnClickListener(this);
        }

        headerViewThree = UiUtilities.getViewOrNull(mHeader.mHeaderView, R.id.handle_meeting_invite_3);
        if (headerViewThree != null) {
            headerViewThree.setOnClickListener(this);
        }
        setHeaderButtonsVisible(headerButtonsVisible);
    }

    @Override
    protected void unbindHeaderViews(MessageViewFragmentBase2$MessageHeader mHeader) {
        super.unbindHeaderViews(mHeader);

        View starsContainer = UiUtilities.getView(mHeader.mHeaderView, R.id.favorite_container);
        starsContainer.setOnClickListener(null);
        starsContainer.setClickable(false);
        starsContainer.setFocusable(false);

        View viewOne = UiUtilities.getViewOrNull(mHeader.mHeaderView, R.id.handle_meeting_invite_1);
        if (viewOne != null) {
            viewOne.setOnClickListener(null);
        }

        View viewTwo = UiUtilities.getViewOrNull(mHeader.mHeaderView, R.id.handle_meeting_invite_2);
        if (viewTwo != null) {
            viewTwo.setOnClickListener(null);
        }

        View viewThree = UiUtilities.getViewOrNull(mHeader.mHeaderView, R.id.handle_meeting_invite_3);
        if (viewThree != null) {
            viewThree.setOnClickListener(null);
        }
    }

    @Override
    protected EmailContent$Message loadMessage(Activity activity) {
        return EmailContent$Message.restoreMessageWithId(activity, getMessageId());
    }

    public void setMessageReadState(boolean markRead, boolean updateFlags) {
        if (hasCurrentMessage()) {
            EmailContent$Message message = getCurrentMessage();

            if (message.mFlagRead != markRead) {
                if (markRead) {
                    pendingMessageIds.remove(message.mId);
                } else {
                    pendingMessageIds.add(message.mId);
                }
                message.mFlagRead = markRead;
                MessageListContext context = getListContext();
                if (context != null
                        && context.getMailboxId() == -3L) {
                    getMessageController().setMessageRead(message.mId, markRead);
                    callback.setUnreadState(false);
                } else {
                    getMessageController().setMessageRead(message.mId, markRead);
                }
                updateListState(message.mId, message.mFlagRead);
            }
            markedUnread = !markRead;
            isRead = markRead;
            getActivity().invalidateOptionsMenu();
        }
    }

    private void handleMeetingInvite(EmailContent$Message message) {

        // 8: meeting cancellation
        if ((message.mFlags & 8) != 0) {
            final PackedString info = new PackedString(message.mMeetingInfo);

            boolean success = deleteEventByUid(info.get("UID"));

            if (!success || info.get("INSTANCE_TYPE") != null) {
                final String title = info.get("TITLE");
                final String start = info.get("DTSTART");
                final String end = info.get("DTEND");
                final String stamp = info.get("DTSTAMP");
                final String recurrenceId = info.get("RECURRENCE_ID");
                final boolean allday = "1".equals(info.get("ALLDAY"));

                success = deleteMatchingEvent(title,
                        CalendarUtilities.parseDateTime(start, allday),
                        CalendarUtilities.parseDateTime(end, allday),
                        CalendarUtilities.parseDateTime(stamp, false),
                        CalendarUtilities.parseDateTime(recurrenceId, allday), allday);
            }

            if (!success) {
                Utility.showToast(mContext, R.string.toast_meeting_update_failed);
            }
        }
    }

    private boolean deleteMatchingEvent(String title, long dtStart, long dtEnd, long stamp,
            long instance, boolean allDay) {
        final ContentResolver cr = mContext.getContentResolver();
        final Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI,
                CalendarUtilities.ID_PROJECTION,
                "title=? AND dtstart=? AND dtend=? AND originalInstanceTime=?",
                new String[] {
                        title,
                        Long.toString(dtStart),
                        Long.toString(dtEnd),
                        Long.toString(instance) },
                null);
        if (cursor != null) {
            try {
                long minDiff = Long.MAX_VALUE;
                long matchId = Long.MIN_VALUE;
                // Pick the deletable event whose stamp is closest to the message's stamp
                while (cursor.moveToNext()) {
                    final Long event = cursor.getLong(0);
                    if (event != null) {
                        if (CalendarUtilities.isEventDeletable(mContext, event)) {
                            long stampDb = CalendarUtilities.getEventStamp(mContext, event);
                            long diff = Math.abs(stampDb - stamp);
                            if (diff < minDiff) {
                                matchId = event;
                                minDiff = diff;
                            }
                        }
                    }
                }
                if (matchId != Long.MIN_VALUE) {
                    cr.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, matchId),
                            null, null);
                    removeCurrentMessage();
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    private void showMeetingInfo(EmailContent$Message message) {
        PackedString packedString = new PackedString(message.mMeetingInfo);
        String meetingStartTimeString = packedString.get("DTSTART");
        if (meetingStartTimeString != null) {
            long meetingStartTime_f = meetingStartFallback;
            if (meetingStartTime > 0) {
                meetingStartTime_f = meetingStartTime;
            }
            String allDayString = new PackedString(message.mMeetingInfo).get("ALLDAY");
            boolean isAllDayEvent = (allDayString != null && allDayString.equals("1"));
            callback.onMeetingInfo(meetingStartTime_f, isAllDayEvent);
        } else {
            Email.log("meetingInfo without DTSTART " + message.mMeetingInfo);
        }
    }

    private void setHeaderButtonsVisible(boolean visible) {
        headerButtonsVisible = visible;

        int visibility = visible ? View.VISIBLE : View.GONE;

        UiUtilities.setVisibilitySafe(headerViewOne, visibility);
        UiUtilities.setVisibilitySafe(headerViewTwo, visibility);
        UiUtilities.setVisibilitySafe(headerViewThree, visibility);
    }

    @Override
    protected void onMessageLoaded(EmailContent$Message message) {
        super.onMessageLoaded(message);
        callback.onTitleChanged(message.mSubject);

        // 0xc: meeting invitation or cancellation
        if ((message.mFlags & 0xc) != 0) {
            setDisplayState(2);
            refreshMessageState(message);
        }
    }

    @Override
    protected void onMailboxLoaded(long mailboxId, Mailbox mailbox) {
        super.onMailboxLoaded(mailboxId, mailbox);

        boolean accountCanMove = Account.restoreAccountWithId(mContext, getAccountId())
                .supportsMoveMessages(mContext);
        boolean moveEnabled = accountCanMove && mailbox.canHaveMessagesMoved();
        if (this.moveEnabled != moveEnabled) {
            this.moveEnabled = moveEnabled;
        }

        // Show/hide header buttons by mailbox type
        setHeaderButtonsVisible(Mailbox.showsHeaderActions(mailbox.mType));
    }

    private void respondToMeeting(int response, int toastId, boolean clearUnread) {
        if (hasCurrentMessage()) {
            EmailContent$Message message = getCurrentMessage();
            if (currentFlagState != response) {
                if (!mMeetingResponder.isLocalOnly()) {
                    getMessageController().sendMeetingResponse(message.mId, response, clearUnread);
                }
                getMessageController().setMeetingResponse(message.mId, response, clearUnread);
                currentFlagState = response;
            }
            Utility.showToast(getActivity(), toastId);
            callback.onFlagStateChanged(response, !isUnread());
        }
    }

    @Override
    public void onMeetingResponseSelected(int meetingFlag, int button) {
        if (button == 0) {
            if (hasCurrentMessage()) {
                EmailContent$Message message = getCurrentMessage();
                currentFlagState = meetingFlag;
                callback.onFlagAdded(message.mId, meetingFlag,
                        !isUnread());
            }
        } else {
            boolean clearUnread = button == 1;

            switch (meetingFlag) {
                case 1:
                    respondToMeeting(meetingFlag, R.string.message_view_accept_toast, clearUnread);
                    break;
                case 2:
                    respondToMeeting(meetingFlag, R.string.message_view_decline_toast, clearUnread);
                    break;
                case 3:
                    respondToMeeting(meetingFlag, R.string.message_view_tentative_toast, clearUnread);
                    break;
                default:
                    break;
            }
        }
    }

    private void markAsUnread() {
        setMessageReadState(false, false);
    }

    private void sendToChat() {
        if (hasCurrentMessage()) {
            EmailContent$Message message = getCurrentMessage();
            Address[] toAddress = Address.unpack(message.mTo);
            Address[] ccAddress = Address.unpack(message.mCc);
            Address[] bccAddress = Address.unpack(message.mBcc);

            int recipientNumber = (toAddress != null ? toAddress.length : 0);
            recipientNumber += (ccAddress != null ? ccAddress.length : 0);
            recipientNumber += (bccAddress != null ? bccAddress.length : 0);

            String recipients[] = new String[recipientNumber + 1];
            int index = 0;
            if (toAddress != null && toAddress.length > 0) {
                for (int i = 0; i < toAddress.length; i++, index++) {
                    recipients[index] = toAddress[i].getAddress();
                }
            }

            if (ccAddress != null && ccAddress.length > 0) {
                for (int i = 0; i < ccAddress.length; i++, index++) {
                    recipients[index] = ccAddress[i].getAddress();
                }
            }

            if (bccAddress != null && bccAddress.length > 0) {
                for (int i = 0; i < bccAddress.length; i++, index++) {
                    recipients[index] = bccAddress[i].getAddress();
                }
            }

            Address[] froms = Address.unpack(message.mFrom);
            Address from = (froms.length > 0) ? froms[0] : null;
            recipients[index] = (from != null) ? from.getAddress() : null;

            Account account = Account.restoreAccountWithId(mContext, getAccountId());

            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(message.mMessageId)) {
                builder.append(message.mMessageId);
            } else {
                builder.append(message.mTimeStamp);
                if (TextUtils.isEmpty(message.mSubject)) {
                    builder.append("-blank");
                } else {
                    builder.append("-").append(message.mSubject);
                }

                if (TextUtils.isEmpty(message.mFrom)) {
                    builder.append("-blank");
                } else {
                    builder.append("-").append(message.mFrom);
                }
            }

            OmletPackageInfo info = (OmletPackageInfo) DependedPackageManager.getInfo(
                    mContext, "mobisocial.omlet");
            info.launch(getActivity(), message.mSubject, recipients, account.mEmailAddress,
                    builder.toString());
        }
    }

    @Override
    public void onClick(View view) {
        if (!hasCurrentMessage()) {
            return;
        }

        switch (view.getId()) {
            case R.id.favorite_container:
                toggleFavorite();
                break;
            case R.id.handle_meeting_invite_1:
                callback.onHeaderActionTwo();
                break;
            case R.id.handle_meeting_invite_2:
                callback.onHeaderActionThree();
                break;
            case R.id.handle_meeting_invite_3:
                callback.onHeaderActionOne();
                break;
            case R.id.btn_meeting_accept:
                showEmailDialog(1);
                break;
            case R.id.btn_meeting_tentative:
                showEmailDialog(3);
                break;
            case R.id.btn_meeting_decline:
                showEmailDialog(2);
                break;
            case R.id.header_meeting_process:
                handleMeetingMessage();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void handleMeetingMessage() {
        EmailContent$Message message = null;

        if (hasCurrentMessage()) {
            message = getCurrentMessage();
        }

        if (message != null) {
            // 4: meeting invitation
            if ((message.mFlags & 4) != 0) {
                showMeetingInfo(message);
            } else {
                handleMeetingInvite(message);
            }
        }
    }

    private void toggleFavorite() {
        if (hasCurrentMessage()) {
            EmailContent$Message message = getCurrentMessage();

            message.mFlagFavorite = !message.mFlagFavorite;

            getMessageController().setMessageFavorite(new long[] { message.mId }, message.mFlagFavorite);
            applyFlagChange(message.mId, message.mFlagFavorite, true);
        }
    }

    private void showEmailDialog(int meetingResponse) {
        EmailDialogFragment dialogFragment = EmailDialogFragment
                .newMeetingResponseDialog(meetingResponse);
        dialogFragment.setTargetFragment(this, CALENDAR_MEETING_DIALOG);
        dialogFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public MessageListContext getListContext() {
        loadArguments();
        return listContext;
    }

    public long getMessageId() {
        loadArguments();
        return messageId;
    }

    @Override
    protected void resetFlagState() {
        super.resetFlagState();
        currentFlagState = 0;
    }

    @Override
    protected void updateMenuVisibility() {
        super.updateMenuVisibility();

        if (moveMenuItem != null) {
            moveMenuItem.setVisible(moveEnabled);
        }
    }

    protected void removeCurrentMessage() {
        long messageId = getMessageId();

        callback.onMessagesRemoved(-1, new long[] { messageId });
        callback.setNextEnabled(!isUnread());
        removeFromList(messageId);

        ActivityHelper.deleteMessage(mContext, messageId);
    }

    @Override
    protected void markCurrentRead() {
        setMessageReadState(true, true);
    }

    private void loadArguments() {
        if (messageId == null) {
            messageId = getArguments().getLong("messageId");
        }

        if (listContext == null) {
            listContext = (MessageListContext) getArguments().getParcelable("listContext");
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    protected void showLongPressMenu(long messageId, long position, long messageIdInListCursor,
            boolean isCalendar, int flag, String msgHashCode) {
        int bits = 0;
        boolean showMoveButton = false;
        Account account = Account.getAccountForMessageId(mContext, messageIdInListCursor);
        Mailbox mailbox = Mailbox.getMailboxForMessageId(mContext, messageIdInListCursor);
        boolean accountCanMove = account != null && account.supportsMoveMessages(mContext);
        boolean mailboxCanMove = mailbox != null && mailbox.canHaveMessagesMoved();
        showMoveButton = accountCanMove && mailboxCanMove;

        bits = MessageLongPressDialogFragment.withBit1(bits);
        if (showMoveButton) {
            bits = MessageLongPressDialogFragment.withBit2(bits);
        }
        if (isCalendar) {
            bits = MessageLongPressDialogFragment.withBit8(bits);
        } else {
            bits = MessageLongPressDialogFragment.withBit4(bits);
        }
        bits = flag == 0 ? MessageLongPressDialogFragment.withBit16(bits)
                : MessageLongPressDialogFragment.withBit32(bits);
        bits = MessageLongPressDialogFragment.withBits64To256(bits);

        if (DoItLaterHelper.isSupported(getActivity())) {
            bits = MessageLongPressDialogFragment.withBit1024(bits);
        }

        MessageLongPressDialogFragment combined = MessageLongPressDialogFragment.newInstance(
                new long[] { messageIdInListCursor }, messageIdInListCursor, msgHashCode, bits);

        combined.setTargetFragment(this, 0);
        combined.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onActionSelected(int action, long[] messageIds, long mailboxId) {
        if (messageIds == null || messageIds.length == 0) {
            EmailLog.w("AsusEmail", "Empty Message Ids");
            return;
        }

        long longPressMessageId = messageIds[0];
        switch (action) {
            case 1: {
                // delete
                callback.onMessagesRemoved(-1, new long[] { longPressMessageId });
                if (longPressMessageId == getMessageId()) {
                    callback.setNextEnabled(!isUnread());
                }
                removeFromList(longPressMessageId);

                ActivityHelper.deleteMessage(mContext, longPressMessageId);
                break;
            }
            case 4: {
                // mark read
                if (getMessageId() == longPressMessageId) {
                    setMessageReadState(true, false);
                } else {
                    MessageListContext context = getListContext();
                    if (context != null
                            && context.getMailboxId() == -3L) {
                        getMessageController().setMessageRead(longPressMessageId,
                                true);
                    } else {
                        getMessageController().setMessageRead(longPressMessageId, true);
                    }
                    updateListState(longPressMessageId, true);
                    pendingMessageIds.remove(longPressMessageId);
                }
                break;
            }
            case 8: {
                // mark unread
                if (getMessageId() == longPressMessageId) {
                    setMessageReadState(false, false);
                } else {
                    getMessageController().setMessageRead(longPressMessageId, false);
                    updateListState(longPressMessageId, false);
                    pendingMessageIds.add(longPressMessageId);
                }
                break;
            }
            case 16: {
                // mark important
                if (getMessageId() == longPressMessageId) {
                    toggleFavorite();
                } else {
                    getMessageController().setMessageFavorite(new long[] { longPressMessageId }, true);
                    applyFlagChange(longPressMessageId, true, false);
                }
                break;
            }
            case 32: {
                // mark not important
                if (getMessageId() == longPressMessageId) {
                    toggleFavorite();
                } else {
                    getMessageController().setMessageFavorite(new long[] { longPressMessageId }, false);
                    applyFlagChange(longPressMessageId, false, false);
                }
                break;
            }
            case 2: {
                // move
                MoveMessageToDialog dialog = MoveMessageToDialog.newInstance(
                        new long[] { longPressMessageId }, this);
                dialog.show(getFragmentManager(), "dialog");
                break;
            }
            case 64: {
                MessageCompose.startReply(getActivity(), longPressMessageId, false);
                break;
            }
            case 128: {
                MessageCompose.startReply(getActivity(), longPressMessageId, true);
                break;
            }
            case 256: {
                MessageCompose.startForward(getActivity(), longPressMessageId);
                break;
            }
            case 1024: {
                EmailContent$Message m = EmailContent$Message.restoreMessageWithId(getActivity(),
                        longPressMessageId);
                Utils.openMessageInDoItLater(getActivity(), m, getListContext().getMailboxId(),
                        getListContext().mAccountId);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onMessageSortModeSelected(int newSortMode) {
    }

    @Override
    public void onMessageListModeSelected(int newListMode) {
    }

    @Override
    public void onImportanceSelected(int newImportanceMode) {
    }

    @Override
    public void onMessagesMoved(long mailboxId, long[] messageIds) {
        callback.onMessagesRemoved(mailboxId, messageIds);
        if (getMessageId() == messageIds[0]) {
            callback.setNextEnabled(!isUnread());
        }
        removeFromList(messageIds[0]);

        ActivityHelper.moveMessages(mContext, mailboxId, messageIds);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Logging.LOGS)
            EmailLog.d("AsusEmail", this + " onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putLong("MessageViewFragment.MessageId", getMessageId());
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (Logging.LOGS)
            EmailLog.d("AsusEmail", this + " restoreInstanceState");
        super.restoreInstanceState(savedInstanceState);
        messageId = savedInstanceState.getLong("MessageViewFragment.MessageId");
    }

    public int getPendingCount() {
        return pendingMessageIds.size();
    }

    private MessageListContext listContext;

    private Long messageId;

    public boolean isMoveEnabled() {
        return moveEnabled;
    }

    public boolean isMarkedUnread() {
        return markedUnread;
    }

    public boolean isRead() {
        return isRead;
    }

    private int currentFlagState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        appContext = getActivity().getApplicationContext();
        featureMenuItemNames = FeatureHighlightUtilities.getActiveElementIds(appContext,
                "menu_item_name");
        featureMenuItemDescriptions = FeatureHighlightUtilities.getActiveElementIds(appContext,
                "menu_item_content_description");
        useThemeIcons = getResources().getBoolean(R.bool.config_use_theme_icons);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        dialogViewOne = UiUtilities.getView(mMainView, R.id.btn_meeting_accept);
        dialogViewTwo = UiUtilities.getView(mMainView, R.id.btn_meeting_tentative);
        dialogViewThree = UiUtilities.getView(mMainView, R.id.btn_meeting_decline);

        dialogViewOne.setOnClickListener(this);
        dialogViewTwo.setOnClickListener(this);
        dialogViewThree.setOnClickListener(this);
        View messageProcess = UiUtilities.getView(mMainView, R.id.header_meeting_process);
        messageProcess.setOnClickListener(this);

        setHeaderButtonsVisible(false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Preferences preferences = null;
        boolean handled = true;
        for (String menuName : (HashSet<String>) featureMenuItemNames) {
            // A picked item has been seen, so it is no longer marked as new.
            if (getResources().getIdentifier(menuName, "id", getActivity().getPackageName()) == itemId) {
                FeatureHighlightUtilities.setMenuItemHighlighted(appContext, menuName, false);
            }
        }
        switch (itemId) {
            case R.id.delete_button:
                preferences = Preferences.getInstance(getActivity().getApplicationContext());
                preferences.incrementNamedCount("messageview_delete");
                removeCurrentMessage();
                break;
            case R.id.delete:
                removeCurrentMessage();
                break;
            case R.id.mark_as_read:
                preferences = Preferences.getInstance(getActivity().getApplicationContext());
                preferences.incrementNamedCount("messageview_markasread");
                setMessageReadState(true, false);
                break;
            case R.id.mark_as_unread:
                preferences = Preferences.getInstance(getActivity().getApplicationContext());
                preferences.incrementNamedCount("messageview_markasunread");
                markAsUnread();
                break;
            case R.id.chat:
                preferences = Preferences.getInstance(getActivity().getApplicationContext());
                preferences.incrementNamedCount("messageview_chat");
                sendToChat();
                break;
            case R.id.move:
                preferences = Preferences.getInstance(getActivity().getApplicationContext());
                preferences.incrementNamedCount("messageview_move");
                long id = getMessageId();
                callback.openMoveDialog(id);
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.message_refresh:
                preferences = Preferences.getInstance(getActivity().getApplicationContext());
                preferences.incrementNamedCount("messageview_refresh");
                refreshMessage();
                break;
            case R.id.doit_later:
                preferences = Preferences.getInstance(getActivity().getApplicationContext());
                preferences.incrementNamedCount("messageview_later");
                EmailContent$Message m = getCurrentMessage();
                Utils.openMessageInDoItLater(getActivity(), m, getListContext()
                        .getMailboxId(), getListContext().mAccountId);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        moveMenuItem = menu.findItem(R.id.move);
        if (moveMenuItem != null) {
            moveMenuItem.setVisible(moveEnabled);
        }

        MenuItem markAsReadMenuItem = menu.findItem(R.id.mark_as_read);
        if (markAsReadMenuItem != null) {
            if (mContext.getResources().getBoolean(R.bool.config_use_custom_dark_theme_icon) && ThemeUtils.isDarkTheme()) {
                markAsReadMenuItem.setIcon(mContext.getResources().getDrawable(
                        R.drawable.ic_menu_mark_as_read_holo));
            }
            markAsReadMenuItem
                    .setVisible(hasCurrentMessage() && !getCurrentMessage().mFlagRead);
        }

        MenuItem markAsUnreadMenuItem = menu.findItem(R.id.mark_as_unread);
        if (markAsUnreadMenuItem != null) {
            if (mContext.getResources().getBoolean(R.bool.config_use_custom_dark_theme_unread_icon) && ThemeUtils.isDarkTheme()) {
                markAsUnreadMenuItem.setIcon(mContext.getResources().getDrawable(
                    R.drawable.ic_menu_mark_as_unread_holo));
            }
            markAsUnreadMenuItem
                    .setVisible(hasCurrentMessage() && getCurrentMessage().mFlagRead);
        }

        MenuItem doitLater = menu.findItem(R.id.doit_later);
        if (!DoItLaterHelper.isSupported(getActivity()) && doitLater != null) {
            doitLater.setVisible(false);
        }
        MenuItem chatItemMenuItem = menu.findItem(R.id.chat);
        if (Utility.isAnyKnownSku() && chatItemMenuItem != null) {
            chatItemMenuItem.setVisible(false);
        }
        if (moveMenuItem != null && useThemeIcons) {
            if (ThemeUtils.isDarkTheme()) {
                moveMenuItem.setIcon(R.drawable.ic_menu_file_move_holo);
            } else {
                moveMenuItem.setIcon(R.drawable.ic_menu_file_move_holo_light);
            }
        }
        int updatedNewFeatureItemCount = 0;
        for (String menuName : (HashSet<String>) featureMenuItemNames) {
            MenuItem menuItem = menu.findItem(getResources().getIdentifier(menuName, "id",
                    getActivity().getPackageName()));
            if (menuItem != null && menuItem.isVisible()) {
                if (FeatureHighlightUtilities.isNewMenuItem(appContext, menuName)) {
                    if (moveMenuItem != null && menuItem.equals(moveMenuItem) && (useThemeIcons)) {
                        if (ThemeUtils.isDarkTheme()) {
                            moveMenuItem.setIcon(R.drawable.ic_menu_file_move_holo_new_feature);
                        } else {
                            moveMenuItem
                                    .setIcon(R.drawable.ic_menu_file_move_holo_light_new_feature);
                        }
                    } else {
                        menuItem.setIcon(R.drawable.new_feature_image);
                        updatedNewFeatureItemCount++;
                    }
                }
            }
        }
        for (String menuDesc : (HashSet<String>) featureMenuItemDescriptions) {
            if (updatedNewFeatureItemCount != 0) {
                if (FeatureHighlightUtilities.isNewMenuDescription(appContext, menuDesc)) {
                    showFeatureHighlight = true;
                    continue;
                }
            }
            showFeatureHighlight = false;
        }
        postOverflowIconUpdate(showFeatureHighlight);

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
