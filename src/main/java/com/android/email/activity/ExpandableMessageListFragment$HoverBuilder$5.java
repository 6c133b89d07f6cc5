/*
 * Touch listener for the popup's list that cancels a pending dismiss (message 2, posted by
 * scheduleDismiss) on each touch, and returns false so the list still gets the touch.
 */
package com.android.email.activity;

import android.view.MotionEvent;
import android.view.View;

class ExpandableMessageListFragment$HoverBuilder$5 implements View.OnTouchListener {
  final ExpandableMessageListFragment$HoverBuilder builder;
  
  ExpandableMessageListFragment$HoverBuilder$5(ExpandableMessageListFragment$HoverBuilder hoverBuilder) {
    this.builder = hoverBuilder;
  }
  
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    this.builder.mHandler.removeMessages(2);
    return false;
  }
}
