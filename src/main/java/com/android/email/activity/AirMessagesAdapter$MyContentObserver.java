/*
 * Clears the adapter's mailbox-type cache whenever the observed content changes, so the next bind
 * looks the types up again. The adapter is held through a weak reference, so the observer does not
 * keep it reachable once it is dropped.
 */
package com.android.email.activity;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.ref.WeakReference;

class AirMessagesAdapter$MyContentObserver extends ContentObserver {
    WeakReference adapterRef;

    public AirMessagesAdapter$MyContentObserver(Handler handler, final AirMessagesAdapter adapter) {
        super(handler);
        adapterRef = new WeakReference(adapter);
    }

    @Override
    public void onChange(boolean selfChange) {
        AirMessagesAdapter adapter = (AirMessagesAdapter) adapterRef.get();
        if (adapter != null) {
            // An empty cache returns early. Clearing it would change nothing.
            if (adapter.mailboxTypeCache == null || adapter.mailboxTypeCache.isEmpty()) {
                return;
            }
            adapter.mailboxTypeCache.clear();
        }
    }
}
