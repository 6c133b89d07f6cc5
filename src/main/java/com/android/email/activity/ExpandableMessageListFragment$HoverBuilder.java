/*
 * Drives a hover preview popup over message list items. showForItem records the hovered message as
 * the anchor, sizes and offsets the popup, and restarts loader 2 with a callback. sendShowMessage
 * posts handler message 1 carrying account and mailbox ids, and showPopup shows the popup, places
 * a guideline popup at the anchor and attaches list listeners. scheduleDismiss posts message 2 for
 * dismissal. An anchorItemId of -1 means no item is anchored, and showPopup then does nothing.
 */
package com.android.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.android.email.utils.EmailLog;

class ExpandableMessageListFragment$HoverBuilder {
  /**
   * Static bridge that lets other classes reach sendShowMessage; it only forwards.
   */
  static void access$1600(ExpandableMessageListFragment$HoverBuilder builder, MessageListItemV2 item, long delayMillis) {
    builder.sendShowMessage(item, delayMillis);
  }
  
  /**
   * Posts message 1 after delayMillis, with the item's account and mailbox ids in its data. While
   * the popup is already showing, a pending dismiss (message 2) is cancelled and the delay is
   * forced to 300 ms whatever the caller asked, so a 1000 ms request becomes 300 ms.
   */
  void sendShowMessage(MessageListItemV2 item, long delayMillis) {
    if (this.popup != null && this.popup.isShowing()) {
      this.mHandler.removeMessages(2);
      delayMillis = 300L;
    } 
    Bundle bundle = new Bundle();
    bundle.putLong("account_id", item.getAccountId());
    bundle.putLong("mailbox_id", item.getMailboxId());
    Message message = Message.obtain();
    message.what = 1;
    message.setData(bundle);
    this.mHandler.sendMessageDelayed(message, delayMillis);
  }
  
  // Decides whether the popup is placed above the anchor item.
  private boolean shouldShowAbove(int itemCount, int[] anchorLocation) {
    View view = this.popup.getAnchorView();
    computeVerticalOffset(itemCount);
    int n = this.fragment.mRootView.getHeight();
    this.fragment.mActivity.getActionBar().getHeight();
    this.mContext.getResources().getBoolean(Resources.getSystem().getIdentifier("split_action_bar_is_narrow", "bool", "android"));
    // The projected popup bottom k is the anchor's screen y plus the vertical offset, plus the
    // anchor and popup heights; below M the anchor height is taken back out. For anchor y 1000,
    // offset 20, anchor 100 and popup 400, k = 1520 on M and later.
    int j = this.popup.getVerticalOffset() + anchorLocation[1];
    int i = this.popup.getHeight();
    int k = view.getHeight() + j + i;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      k -= view.getHeight(); 
    float f = this.fragment.getResources().getDisplayMetrics().heightPixels;
    // When the anchor's x is at or left of 0, the popup goes above only if k passes the screen
    // height. Otherwise it goes above when the anchor's y is in the lower half of the root view:
    // root 1800 and y 1000 gives above, since 900 <= 1000.
    if (anchorLocation[0] <= 0)
      return f < k;
    return n / 2 <= anchorLocation[1];
  }
  
  /**
   * Hides the guideline popup if the fragment has one; both repositioning and dismissal call this
   * first.
   */
  final void dismissGuideline() {
    if (this.fragment.mGuideLinePopup != null)
      this.fragment.mGuideLinePopup.dismissGuide(); 
  }
  
  private void updatePopupPosition() {
    dismissGuideline();
    View view = this.popup.getAnchorView();
    if (view == null)
      EmailLog.w("MailClient", "Can not gat anchor view form GuildLinePopup"); 
    // Positioning only happens while the popup is on screen; showPopup calls show() first so that
    // this check passes there.
    if (this.popup == null || !this.popup.isShowing())
      return; 
    int i = view.getWidth();
    int j = view.getHeight();
    int[] anchorLocation = new int[2];
    view.getLocationOnScreen(anchorLocation);
    int m = anchorLocation[0];
    int n = i / 2;
    boolean showAbove = shouldShowAbove(this.adapter.getCount(), anchorLocation);
    int k = this.popup.getPromptPosition();
    // Prompt position 0 or an above placement sets the guideline target to the anchor top minus
    // the offset and bottom padding. Otherwise the target is the anchor bottom plus the offset and
    // top padding. Below M the anchor height is added or subtracted. Example on M: y 1000, offset
    // 20 and padding 8 give 972 above.
    if (k == 0 || showAbove) {
      k = anchorLocation[1] - this.popup.getVerticalOffset() - this.popup.getPaddingBottom();
      i = k;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        i = k + view.getHeight(); 
    } else {
      k = anchorLocation[1] + this.popup.getVerticalOffset() + this.popup.getPaddingTop() + j;
      i = k;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        i = k - view.getHeight(); 
    } 
    // The x target is the anchor's horizontal centre, its left edge plus half its width.
    this.fragment.mGuideLinePopup.setTargetPosition(n + m, i);
    this.fragment.mGuideLinePopup.updateContent();
    this.fragment.mGuideLinePopup.setVisibleState(true);
    this.fragment.mGuideLinePopup.showGuide();
  }
  
  /**
   * anchorItemId starts at -1, so showPopup returns early until showForItem sets an anchor; the
   * adapter is attached to the popup once, here.
   */
  public ExpandableMessageListFragment$HoverBuilder(ExpandableMessageListFragment listFragment, Context context) {
    this.fragment = listFragment;
    this.anchorItemId = -1L;
    this.mHandler = new ExpandableMessageListFragment$HoverBuilder$1(this);
    this.mContext = context;
    this.adapter = new AirMessagesAdapter(this.mContext);
    this.popup = new ExpandableMessageListFragment$AirListPopWindow(this.fragment, this.mContext);
    this.popup.setAdapter(this.adapter);
  }
  
  /**
   * One item gives one dimension plus the vertical padding. More than three gives a fixed
   * dimension with no padding. Two or three give the count times a per-item dimension plus
   * padding. A count of zero takes that last branch and yields the padding alone.
   */
  final int computeVerticalOffset(int itemCount) {
    int i = this.popup.getPaddingBottom() + this.popup.getPaddingTop();
    if (itemCount == 1)
      return (int)(i + this.mContext.getResources().getDimension(2131296398)); 
    if (itemCount > 3)
      return (int)this.mContext.getResources().getDimension(2131296397); 
    return (int)(i + itemCount * this.mContext.getResources().getDimension(2131296396));
  }
  
  /**
   * The pending show (message 1) is cancelled before dismissing, so a queued show cannot reopen
   * the popup; anchorItemId is reset only when the popup was actually showing.
   */
  final void dismissPopup() {
    dismissGuideline();
    this.mHandler.removeMessages(1);
    if (this.popup != null && this.popup.isShowing()) {
      this.popup.dismiss();
      this.anchorItemId = -1L;
    } 
  }
  
  /**
   * Cancels a pending show, clears the anchor, dismisses through the fragment's mHoverHelper, then
   * destroys the adapter.
   */
  public void destroy() {
    this.mHandler.removeMessages(1);
    this.anchorItemId = -1L;
    this.fragment.mHoverHelper.dismissPopup();
    this.adapter.destroy();
  }
  
  /**
   * Clearing the anchor lets the same item trigger the popup again on the next hover; the
   * dismissal itself is delayed 500 ms and is cancelled if the pointer enters the popup list.
   */
  final void onHoverEnded(MotionEvent event) {
    this.anchorItemId = -1L;
    scheduleDismiss(500L);
  }
  
  /**
   * Cancels a pending show and clears the anchor without scheduling any dismiss.
   */
  public void resetHover(MotionEvent event) {
    this.mHandler.removeMessages(1);
    this.anchorItemId = -1L;
  }
  
  /**
   * Returns early unless the popup, the fragment adapter, an anchor and mCursor are all present;
   * the list listeners are attached only when the adapter has more than one row.
   */
  final void showPopup(long accountId, long mailboxId) {
    if (this.popup == null || this.fragment.mAdapter == null || this.anchorItemId == -1L || this.mCursor == null)
      return; 
    this.popup.show();
    updatePopupPosition();
    ListView listView = this.popup.getListView();
    if (listView == null || this.adapter.getCount() <= 1)
      return; 
    listView.setOnItemClickListener(new ExpandableMessageListFragment$HoverBuilder$3(this, mailboxId));
    listView.setOnHoverListener(new ExpandableMessageListFragment$HoverBuilder$4(this));
    listView.setOnTouchListener(new ExpandableMessageListFragment$HoverBuilder$5(this));
  }
  
  /**
   * Also cancels any pending show (message 1), so a later show request cannot race the dismissal.
   */
  final void scheduleDismiss(long delayMillis) {
    this.mHandler.removeMessages(1);
    Message message = Message.obtain();
    message.what = 2;
    this.mHandler.sendMessageDelayed(message, delayMillis);
  }
  
  /**
   * The event always goes to the guideline popup's hover tracking. A null item, or the message
   * already anchored, then returns early, so repeated hover moves over one item do not restart
   * loading.
   */
  public void showForItem(MotionEvent event, MessageListItemV2 item) {
    this.fragment.mGuideLinePopup.trackHover(event);
    if (item == null || item.getMessageId() == this.anchorItemId)
      return; 
    this.anchorItemId = item.getMessageId();
    this.popup.setAnchorView(item);
    int i = (int)this.fragment.getResources().getDimension(2131296399);
    this.popup.setHorizontalOffset(i);
    this.popup.setWidth(item.getWidth() - i * 2);
    int j = this.fragment.getResources().getDimensionPixelSize(2131296400);
    i = j;
    // Below M the item height is added to the single-row vertical offset; with more than one row
    // the offset is the negated dimension, whatever the version.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      i = j + item.getHeight(); 
    if (this.adapter.getCount() == 1) {
      this.popup.setVerticalOffset(i);
    } else {
      this.popup.setVerticalOffset((int)this.fragment.getResources().getDimension(2131296400) * -1);
    } 
    this.fragment.mGuideLinePopup.setAnchorView(item);
    this.fragment.mGuideLinePopup.dismissGuide();
    // Restarting loader 2 discards any load for the previous item and loads for this anchor.
    this.fragment.getLoaderManager().restartLoader(2, null, new ExpandableMessageListFragment$HoverBuilder$2(this, item));
  }
  
  /**
   * Must be non-null for showPopup to show anything.
   */
  Cursor mCursor;
  
  final ExpandableMessageListFragment fragment;
  
  /**
   * -1 when no item is anchored.
   */
  long anchorItemId;
  
  Handler mHandler;
  
  Context mContext;
  
  AirMessagesAdapter adapter;
  
  public ExpandableMessageListFragment$AirListPopWindow popup;
}
