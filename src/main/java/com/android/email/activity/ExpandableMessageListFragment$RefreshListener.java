package com.android.email.activity;

import com.android.email.RefreshManager$Listener;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.MessagingException;

/**
 * A refresh that starts, ends or fails shows in the footer (loading, or what a tap does).
 */
class ExpandableMessageListFragment$RefreshListener implements RefreshManager$Listener {
  final ExpandableMessageListFragment fragment;
  
  ExpandableMessageListFragment$RefreshListener(ExpandableMessageListFragment paramExpandableMessageListFragment) {
    this.fragment = paramExpandableMessageListFragment;
  }
  
  @Override
  public void onRefreshStatus(long paramLong1, long paramLong2, String paramString) {
    onRefreshError(paramLong1, paramLong2, null);
  }
  
  @Override
  public void onRefreshError(long paramLong1, long paramLong2, MessagingException paramMessagingException) {
    // Footer updates can throw IllegalStateException once the fragment is detached. The exception
    // is logged and dropped so a late callback does not crash.
    try {
      this.fragment.updateLoadingFooter();
      this.fragment.updateFooterText();
      return;
    } catch (IllegalStateException illegalStateException) {
      EmailLog.d("MailClient", "Can't update Footer because not attached to Activity", illegalStateException);
      return;
    } 
  }
}
