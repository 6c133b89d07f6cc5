/*
 * Receives a clicked recipient chip view along with its recipient type.
 */
package com.android.email.chips;

public interface AsusChipsTextView$ChipsCallBack
{

    public abstract void onChipClicked(AsusChipsTextView chipstextview, AsusChipsTextView$RecipientType recipienttype);
}
