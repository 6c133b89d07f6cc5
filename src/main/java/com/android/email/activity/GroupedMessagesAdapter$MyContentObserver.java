/*
 * Empties the adapter's mailbox type cache on any change reported under the mailbox URI, so the
 * next getCachedMailboxType call queries each type again.
 */
package com.android.email.activity;

import android.database.ContentObserver;
import android.os.Handler;

class GroupedMessagesAdapter$MyContentObserver extends ContentObserver {
    final GroupedMessagesAdapter adapter;
    public GroupedMessagesAdapter$MyContentObserver(GroupedMessagesAdapter adapter, Handler handler) {
        super(handler);
        this.adapter = adapter;
    }

    @Override
    public void onChange(boolean selfChange) {
        if(adapter.mailboxTypeCache != null && !adapter.mailboxTypeCache.isEmpty()) {
            adapter.mailboxTypeCache.clear();
        }
    }
}
