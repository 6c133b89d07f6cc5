package com.android.email.activity;

class ExpandableMessageListFragment$SelectionModeCallback$3 implements Runnable {
  final ExpandableMessageListFragment$SelectionModeCallback callback;
  
  final long[] messageIds;
  
  ExpandableMessageListFragment$SelectionModeCallback$3(ExpandableMessageListFragment$SelectionModeCallback paramSelectionModeCallback, long[] paramArrayOfLong) {
    this.callback = paramSelectionModeCallback;
    this.messageIds = paramArrayOfLong;
  }
  
  @Override
  public void run() {
    this.callback.fragment.mController.setMessagesFlagged(this.messageIds, true);
  }
}
