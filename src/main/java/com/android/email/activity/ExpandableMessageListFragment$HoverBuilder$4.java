package com.android.email.activity;

import android.view.MotionEvent;
import android.view.View;

class ExpandableMessageListFragment$HoverBuilder$4 implements View.OnHoverListener {
  final ExpandableMessageListFragment$HoverBuilder builder;
  
  ExpandableMessageListFragment$HoverBuilder$4(ExpandableMessageListFragment$HoverBuilder paramHoverBuilder) {
    this.builder = paramHoverBuilder;
  }
  
  @Override
  public boolean onHover(View paramView, MotionEvent paramMotionEvent) {
    // Action 9 is hover enter and 10 is hover exit. Entering the popup list cancels the pending
    // dismiss (message 2), and leaving it schedules a new one after 500 ms.
    switch (paramMotionEvent.getAction()) {
      case 9:
        this.builder.mHandler.removeMessages(2);
        return false;
      case 10:
        break;
      default:
        return false;
    } 
    this.builder.scheduleDismiss(500L);
    // Returns false so the list still handles the hover itself.
    return false;
  }
}
