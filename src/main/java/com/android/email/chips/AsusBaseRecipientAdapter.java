package com.android.email.chips;

import android.accounts.Account;
import android.content.Context;

/**
 * The recipient suggestions as a base for adapters that pick their own row layouts
 * (getItemLayout) and recolour the rows they get from getView.
 */
public class AsusBaseRecipientAdapter extends AsusRecipientAdapter {
    public AsusBaseRecipientAdapter(Context context) {
        super(context);
    }

    /** Suggestions are searched for this account. */
    public void setAccount(Account account) {
        onAccountSelected(account);
    }

    /** The row layout of an entry type: 1 a section header, else a person. */
    protected int getItemLayout(int type) {
        return super.getLayoutResId(type);
    }

    @Override
    protected int getLayoutResId(int entryType) {
        return getItemLayout(entryType);
    }

    /** The id of a person row's address view. */
    public int getDestinationId() {
        return getLabelViewId();
    }

    /** The id of a person row's name view. */
    public int getDisplayNameId() {
        return getDisplayNameViewId();
    }
}
