package com.android.email.activity;

public final class MessageViewFragment2$EmptyCallback extends MessageViewFragmentBase2$EmptyCallback
        implements MessageViewFragment2$Callback {
    public static final MessageViewFragment2$Callback EMPTY = new MessageViewFragment2$EmptyCallback();

    @Override
    public void setNextEnabled(boolean isNextUnread) {
    }

    @Override
    public void openMoveDialog(long messageId) {
    }

    @Override
    public void setUnreadState(boolean needUnreadState) {
    }

    @Override
    public void onMessagesRemoved(long mailboxId, long[] messageIds) {
    }

    @Override
    public void onFlagAdded(long lastMessageId, int currentFlagState, boolean isUnread) {
    }

    @Override
    public void onFlagStateChanged(int currentFlagState, boolean isUnread) {
    }

    @Override
    public void onHeaderActionOne() {
    }

    @Override
    public void onHeaderActionTwo() {
    }

    @Override
    public void onHeaderActionThree() {
    }

    @Override
    public void onTitleChanged(CharSequence subject) {
    }

    @Override
    public void onMeetingInfo(long meetingStartTime, boolean isAllDayEvent) {
    }
}
