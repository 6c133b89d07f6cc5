package com.android.email.activity;

import android.view.View;

/**
 * A tap on the action bar title opens the list of accounts to send from.
 */
class MessageCompose$FromDropDownClickListener implements View.OnClickListener {
    final MessageCompose compose;

    MessageCompose$FromDropDownClickListener(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
    public void onClick(View view) {
        if (compose.mFromAdapter != null && compose.mFromAdapter.getCount() > 1) {
            compose.mActionbarDropDownPopup.setAnchorView(compose.mActionBarTitleContainer);
            compose.mActionbarDropDownPopup.show();
        }
    }
}
