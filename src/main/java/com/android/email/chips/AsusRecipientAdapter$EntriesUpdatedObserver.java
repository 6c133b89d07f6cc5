/*
 * Receives each list the adapter publishes through setEntries, before the adapter notifies its
 * views.
 */
package com.android.email.chips;

import java.util.List;

public abstract interface AsusRecipientAdapter$EntriesUpdatedObserver
{
    public abstract void onEntriesUpdated(List entries);
}
