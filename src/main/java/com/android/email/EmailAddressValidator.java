package com.android.email;

import android.text.TextUtils;
import android.widget.AutoCompleteTextView.Validator;

import com.android.emailcommon.mail.Address;

/**
 * Checks the text of a recipient field: every address in it must be valid. An invalid text is
 * cut down to its valid addresses; one with none stays as it is.
 */
public class EmailAddressValidator implements Validator {
    @Override
    public boolean isValid(CharSequence text) {
        return Address.isAllValid(text.toString());
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        if (TextUtils.isEmpty(invalidText)) {
            return "";
        }
        Address[] addresses = Address.parse(invalidText.toString());
        return addresses.length == 0 ? invalidText : Address.toHeader(addresses);
    }
}
