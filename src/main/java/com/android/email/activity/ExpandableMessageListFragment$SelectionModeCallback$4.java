/*
 * Runnable queued through EmailAsyncTask.runAsync by the selection action handler; it clears the
 * flag on the captured message ids through the fragment's controller, and the id array is fixed at
 * creation.
 */
package com.android.email.activity;

class ExpandableMessageListFragment$SelectionModeCallback$4 implements Runnable {
  final ExpandableMessageListFragment$SelectionModeCallback callback;
  
  final long[] messageIds;
  
  ExpandableMessageListFragment$SelectionModeCallback$4(ExpandableMessageListFragment$SelectionModeCallback selectionCallback, long[] selectedIds) {
    this.callback = selectionCallback;
    this.messageIds = selectedIds;
  }
  
  @Override
  public void run() {
    this.callback.fragment.mController.setMessagesFlagged(this.messageIds, false);
  }
}
