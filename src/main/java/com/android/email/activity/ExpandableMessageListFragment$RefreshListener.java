/*
 * Refresh-manager listener that handles status changes and errors the same way, by refreshing the
 * fragment's loading footer and footer text.
 */
package com.android.email.activity;

import com.android.email.RefreshManager$Listener;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.MessagingException;

/**
 * A refresh that starts, ends or fails shows in the footer (loading, or what a tap does).
 */
class ExpandableMessageListFragment$RefreshListener implements RefreshManager$Listener {
  final ExpandableMessageListFragment fragment;
  
  ExpandableMessageListFragment$RefreshListener(ExpandableMessageListFragment listFragment) {
    this.fragment = listFragment;
  }
  
  @Override
  public void onRefreshStatus(long accountId, long mailboxId, String status) {
    // A status change is passed on as an error with null, so one code path refreshes the footer.
    onRefreshError(accountId, mailboxId, null);
  }
  
  @Override
  public void onRefreshError(long accountId, long mailboxId, MessagingException error) {
    // An IllegalStateException from either footer update is logged and dropped, so a callback that
    // arrives while detached does not propagate.
    try {
      this.fragment.updateLoadingFooter();
      this.fragment.updateFooterText();
      return;
    } catch (IllegalStateException e) {
      EmailLog.d("MailClient", "Can't update Footer because not attached to Activity", e);
      return;
    } 
  }
}
