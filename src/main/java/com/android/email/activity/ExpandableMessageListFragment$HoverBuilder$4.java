/*
 * Hover listener for the popup's list. Entering the list cancels a pending dismiss (handler
 * message 2), and leaving it schedules a dismiss after 500 ms. Every event returns false, so the
 * list still handles it.
 */
package com.android.email.activity;

import android.view.MotionEvent;
import android.view.View;

class ExpandableMessageListFragment$HoverBuilder$4 implements View.OnHoverListener {
  final ExpandableMessageListFragment$HoverBuilder builder;
  
  ExpandableMessageListFragment$HoverBuilder$4(ExpandableMessageListFragment$HoverBuilder hoverBuilder) {
    this.builder = hoverBuilder;
  }
  
  @Override
  public boolean onHover(View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_HOVER_ENTER:
        this.builder.mHandler.removeMessages(2);
        return false;
      case MotionEvent.ACTION_HOVER_EXIT:
        break;
      default:
        return false;
    } 
    this.builder.scheduleDismiss(500L);
    return false;
  }
}
