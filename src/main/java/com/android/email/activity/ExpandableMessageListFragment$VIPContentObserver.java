package com.android.email.activity;

import android.content.Loader;
import android.database.ContentObserver;
import android.os.Handler;

import com.android.email.MessageListContext;
import com.android.email.utils.EmailLog;

import java.lang.ref.WeakReference;

/**
 * Reloads the message list when VIP data changes, but only while mailbox -11 is shown. It holds
 * the fragment weakly so it does not keep the fragment alive.
 */
class ExpandableMessageListFragment$VIPContentObserver extends ContentObserver {
  WeakReference fragmentRef;
  
  public ExpandableMessageListFragment$VIPContentObserver(Handler paramHandler, ExpandableMessageListFragment paramExpandableMessageListFragment) {
    super(paramHandler);
    this.fragmentRef = new WeakReference<ExpandableMessageListFragment>(paramExpandableMessageListFragment);
  }
  
  public void onChange(boolean paramBoolean) {
    ExpandableMessageListFragment expandableMessageListFragment = (ExpandableMessageListFragment)this.fragmentRef.get();
    // Skipped when the fragment is gone or not yet attached to an activity, because the loader
    // manager must not be used then.
    if (expandableMessageListFragment == null || expandableMessageListFragment.getActivity() == null) {
      EmailLog.w("MailClient", "Activity or fragment hasn't created, do not access loaderManager.");
      return;
    } 
    MessageListContext messageListContext = expandableMessageListFragment.getListContext();
    if (messageListContext != null && messageListContext.getMailboxId() == -11L && expandableMessageListFragment.mAdapter != null) {
      // The loader manager is fetched lazily and cached on the fragment.
      if (expandableMessageListFragment.mLoaderManager == null)
        expandableMessageListFragment.mLoaderManager = expandableMessageListFragment.getLoaderManager(); 
      Loader loader;
      // A live, non-reset loader -1 is restarted to reload its data. Otherwise initLoader creates
      // it.
      if ((loader = expandableMessageListFragment.mLoaderManager.getLoader(-1)) != null && !loader.isReset()) {
        expandableMessageListFragment.mLoaderManager.restartLoader(-1, null, expandableMessageListFragment.mLoaderCallbacks);
        return;
      } 
      expandableMessageListFragment.mLoaderManager.initLoader(-1, null, expandableMessageListFragment.mLoaderCallbacks);
    } 
  }
}
