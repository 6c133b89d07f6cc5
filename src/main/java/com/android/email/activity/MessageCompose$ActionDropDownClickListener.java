package com.android.email.activity;

import android.view.View;

/**
 * A tap on the action bar title opens the reply / reply all / forward choice.
 */
class MessageCompose$ActionDropDownClickListener implements View.OnClickListener {
    final MessageCompose compose;

    MessageCompose$ActionDropDownClickListener(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
    public void onClick(View view) {
        compose.mActionbarDropDownPopup.setAnchorView(compose.mActionBarTitleContainer);
        compose.mActionbarDropDownPopup.show();
    }
}
