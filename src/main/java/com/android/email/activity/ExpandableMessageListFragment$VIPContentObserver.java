/*
 * Content observer that reloads the fragment's message list when the observed data changes while
 * the list shows mailbox id -11. It holds the fragment weakly and ignores changes when the
 * fragment is gone or has no activity.
 */
package com.android.email.activity;

import android.content.Loader;
import android.database.ContentObserver;
import android.os.Handler;

import com.android.email.MessageListContext;
import com.android.email.utils.EmailLog;

import java.lang.ref.WeakReference;

class ExpandableMessageListFragment$VIPContentObserver extends ContentObserver {
  WeakReference fragmentRef;
  
  public ExpandableMessageListFragment$VIPContentObserver(Handler handler, ExpandableMessageListFragment listFragment) {
    super(handler);
    this.fragmentRef = new WeakReference<ExpandableMessageListFragment>(listFragment);
  }
  
  public void onChange(boolean selfChange) {
    ExpandableMessageListFragment listFragment = (ExpandableMessageListFragment)this.fragmentRef.get();
    if (listFragment == null || listFragment.getActivity() == null) {
      EmailLog.w("MailClient", "Activity or fragment hasn't created, do not access loaderManager.");
      return;
    } 
    MessageListContext messageListContext = listFragment.getListContext();
    if (messageListContext != null && messageListContext.getMailboxId() == -11L && listFragment.mAdapter != null) {
      // The loader manager is fetched on first need and cached on the fragment.
      if (listFragment.mLoaderManager == null)
        listFragment.mLoaderManager = listFragment.getLoaderManager(); 
      Loader loader;
      // An existing loader -1 that is not reset is restarted so it requeries. Otherwise it is
      // created with initLoader; both use the fragment's loader callbacks.
      if ((loader = listFragment.mLoaderManager.getLoader(-1)) != null && !loader.isReset()) {
        listFragment.mLoaderManager.restartLoader(-1, null, listFragment.mLoaderCallbacks);
        return;
      } 
      listFragment.mLoaderManager.initLoader(-1, null, listFragment.mLoaderCallbacks);
    } 
  }
}
