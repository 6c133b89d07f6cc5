/*
 * Background task that finds the sender of one message and asks the fragment's callback to filter
 * the list by that sender. doInBackground loads the message by id through the weakly held
 * fragment's activity, preferring the first parsed from-address and falling back to the display
 * name. When that result is non-empty, onSuccess saves the sender filter type in preferences and
 * calls onFilterMessages. The Object overloads only cast and forward to the typed methods.
 */
package com.android.email.activity;

import android.text.TextUtils;

import com.android.email.Preferences;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.service.MessageFilter;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.lang.ref.WeakReference;

class ExpandableMessageListFragment$MessageFilterTask extends EmailAsyncTask {
  final ExpandableMessageListFragment fragment;
  
  private final long messageId;
  
  /**
   * A cleared reference or a missing activity makes doInBackground return null, so onSuccess does
   * nothing.
   */
  private WeakReference fragmentRef;
  
  public ExpandableMessageListFragment$MessageFilterTask(ExpandableMessageListFragment listFragment, long msgId, ExpandableMessageListFragment weaklyHeldFragment) {
    super(listFragment.mAsyncTracker);
    this.fragment = listFragment;
    this.messageId = msgId;
    this.fragmentRef = new WeakReference<ExpandableMessageListFragment>(weaklyHeldFragment);
  }
  
  @Override
  protected void onSuccess(Object result) {
    onSuccess((String)result);
  }
  
  @Override
  protected Object doInBackground(Object[] params) {
    return doInBackground((Void[])params);
  }
  
  protected String doInBackground(Void... params) {
    ExpandableMessageListFragment listFragment = (ExpandableMessageListFragment)this.fragmentRef.get();
    if (listFragment == null || listFragment.mActivity == null)
      return null; 
    EmailContent$Message message = EmailContent$Message.restoreMessageWithId(listFragment.mActivity, this.messageId);
    if (message != null) {
      Address address = Address.unpackFirst(message.mFrom);
      if (address != null && address.getAddress() != null)
        return address.getAddress(); 
      // With no usable address the display name is returned; if it is null or empty, onSuccess
      // skips the filter.
      return message.mDisplayName;
    } 
    return null;
  }
  
  protected void onSuccess(String sender) {
    if (!TextUtils.isEmpty(sender)) {
      // The preference is stored before the callback runs, so the filter type is already saved
      // when filtering starts.
      Preferences.getInstance(((ExpandableMessageListFragment)this.fragmentRef.get()).mActivity).setSearchFilterType(MessageFilter.FILTER_SENDER);
      this.fragment.mCallback.onFilterMessages(MessageFilter.FILTER_SENDER, sender);
    } 
  }
}
