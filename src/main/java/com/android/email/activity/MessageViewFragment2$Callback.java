package com.android.email.activity;

public interface MessageViewFragment2$Callback extends MessageViewFragmentBase2$Callback {
    public void setNextEnabled(boolean isNextUnread);

    public void openMoveDialog(long messageId);

    public void setUnreadState(boolean needUnreadState);

    public void onMessagesRemoved(long mailboxId, long messageIds[]);

    public void onFlagAdded(long lastMessageId, int currentFlagState, boolean isUnread);

    public void onFlagStateChanged(int currentFlagState, boolean isUnread);

    public void onHeaderActionThree();

    public void onHeaderActionOne();

    public void onHeaderActionTwo();

    public void onTitleChanged(CharSequence subject);

    public void onMeetingInfo(long meetingStartTime, boolean isAllDayEvent);
}
