/*
 * Receives the action dialog's outcomes: a cancellation, the chosen action, or an updated
 * recipient entry.
 */
package com.android.email.chips;

public interface ChipsActionDialog$ChipsActionCallBack {
    public abstract void onActionCancelled();

    public abstract void onActionSelected(ChipsActionDialog$RecipientAction action);

    public abstract void onEntryChanged(AsusChipsEntry entry);
}
