/*
 * Runnable queued through EmailAsyncTask.runAsync by the selection action handler; it marks the
 * captured message ids as read through the fragment's controller, and the id array is fixed at
 * creation.
 */
package com.android.email.activity;

class ExpandableMessageListFragment$SelectionModeCallback$1 implements Runnable {
  final ExpandableMessageListFragment$SelectionModeCallback callback;
  
  final long[] messageIds;
  
  ExpandableMessageListFragment$SelectionModeCallback$1(ExpandableMessageListFragment$SelectionModeCallback selectionCallback, long[] selectedIds) {
    this.callback = selectionCallback;
    this.messageIds = selectedIds;
  }
  
  @Override
  public void run() {
    this.callback.fragment.mController.setMessagesRead(this.messageIds, true);
  }
}
