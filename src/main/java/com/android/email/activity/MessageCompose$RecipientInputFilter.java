package com.android.email.activity;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * A separator typed after an address in a recipient field becomes ", ", so the next address
 * starts cleanly; ';' is taken as ','.
 */
class MessageCompose$RecipientInputFilter implements InputFilter {
    MessageCompose$RecipientInputFilter() {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        if (end - start == 1) {
            char c = source.charAt(start);
            if (c == ',' || c == ';') {
                // Only after some text that is not already a separator
                if (dstart > 0 && dest.charAt(dstart - 1) != ',' && dest.charAt(dstart - 1) != ' ') {
                    return ", ";
                }
                if (c == ';') {
                    return ",";
                }
            }
        }
        return null;
    }
}
