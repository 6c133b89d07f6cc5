/*
 * Callbacks the editable recipient field uses to build chip entries, add chips and their
 * addresses, and report bad input.
 */
package com.android.email.chips;

import android.net.Uri;

import com.android.emailcommon.mail.Address;

public interface AsusChipsEditTextView$AsusChipsEditTextCallBack
{

    public abstract void addChipEntry(AsusChipsEntry chipsentry, AsusChipsEditTextView chipsedittextview);

    public abstract void addChipAddress(String s, Uri uri);

    public abstract AsusChipsEntry createChipEntry(Address address, Uri uri);

    public abstract void onInvalidInput();
}
