package com.android.email.activity;

class ExpandableMessageListFragment$SelectionModeCallback$4 implements Runnable {
  final ExpandableMessageListFragment$SelectionModeCallback callback;
  
  final long[] messageIds;
  
  ExpandableMessageListFragment$SelectionModeCallback$4(ExpandableMessageListFragment$SelectionModeCallback paramSelectionModeCallback, long[] paramArrayOfLong) {
    this.callback = paramSelectionModeCallback;
    this.messageIds = paramArrayOfLong;
  }
  
  @Override
  public void run() {
    this.callback.fragment.mController.setMessagesFlagged(this.messageIds, false);
  }
}
