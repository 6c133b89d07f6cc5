/*
 * Background task that looks up a mailbox's type and maps it through the fragment's
 * mapMailboxType. On success it reports the click with the message id, the message's mailbox id,
 * the fragment's current mailbox id and the mapped type. A null mapped type reports nothing.
 */
package com.android.email.activity;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;

class ExpandableMessageListFragment$MessageOpenTask extends EmailAsyncTask {
  final ExpandableMessageListFragment fragment;
  
  private final long mailboxId;
  
  private final long messageId;
  
  public ExpandableMessageListFragment$MessageOpenTask(ExpandableMessageListFragment listFragment, long msgMailboxId, long msgId) {
    super(listFragment.mAsyncTracker);
    this.fragment = listFragment;
    this.mailboxId = msgMailboxId;
    this.messageId = msgId;
  }
  
  protected Integer doInBackground(Void... params) {
    return this.fragment.mapMailboxType(Mailbox.getMailboxType(this.fragment.mActivity, this.mailboxId));
  }
  
  /**
   * The Object overload only casts and forwards to the typed method.
   */
  @Override
  protected Object doInBackground(Object[] params) {
    return doInBackground((Void[])params);
  }
  
  protected void openMessage(Integer mailboxType) {
    if (mailboxType != null)
      this.fragment.mCallback.onMessageClicked(this.messageId, this.mailboxId, this.fragment.getMailboxId(), mailboxType); 
  }
  
  @Override
  protected void onSuccess(Object result) {
    openMessage((Integer)result);
  }
}
