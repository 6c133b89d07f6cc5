package com.android.email.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Any edit of a recipient, subject or body field marks the draft as needing a save.
 */
class MessageCompose$ComposeTextWatcher implements TextWatcher {
    final MessageCompose compose;

    MessageCompose$ComposeTextWatcher(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        compose.updateSendButtonState(true);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
