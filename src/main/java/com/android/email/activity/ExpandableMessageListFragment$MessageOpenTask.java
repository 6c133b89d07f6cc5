package com.android.email.activity;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;

/**
 * Looks up the mailbox type off the calling thread, then asks the callback to open the message.
 */
class ExpandableMessageListFragment$MessageOpenTask extends EmailAsyncTask {
  final ExpandableMessageListFragment fragment;
  
  private final long mailboxId;
  
  private final long messageId;
  
  public ExpandableMessageListFragment$MessageOpenTask(ExpandableMessageListFragment paramExpandableMessageListFragment, long paramLong1, long paramLong2) {
    super(paramExpandableMessageListFragment.mAsyncTracker);
    this.fragment = paramExpandableMessageListFragment;
    this.mailboxId = paramLong1;
    this.messageId = paramLong2;
  }
  
  protected Integer doInBackground(Void... paramVarArgs) {
    return this.fragment.mapMailboxType(Mailbox.getMailboxType(this.fragment.mActivity, this.mailboxId));
  }
  
  @Override
  protected Object doInBackground(Object[] paramArrayOfObject) {
    return doInBackground((Void[])paramArrayOfObject);
  }
  
  protected void openMessage(Integer paramInteger) {
    // A null mapped type opens nothing. The message's own mailbox and the list's current mailbox
    // are passed separately.
    if (paramInteger != null)
      this.fragment.mCallback.onMessageClicked(this.messageId, this.mailboxId, this.fragment.getMailboxId(), paramInteger); 
  }
  
  @Override
  protected void onSuccess(Object paramObject) {
    openMessage((Integer)paramObject);
  }
}
