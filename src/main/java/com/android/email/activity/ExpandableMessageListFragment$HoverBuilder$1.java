/*
 * Handler that turns posted messages into popup actions on the HoverBuilder. what 1 shows the
 * popup for the account and mailbox ids in the message's data bundle, what 2 dismisses it, and
 * other values are ignored. The no-argument Handler constructor binds it to the looper of the
 * thread that creates it.
 */
package com.android.email.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ExpandableMessageListFragment$HoverBuilder$1 extends Handler {
    final ExpandableMessageListFragment$HoverBuilder builder;

    ExpandableMessageListFragment$HoverBuilder$1(ExpandableMessageListFragment$HoverBuilder builder) {
        super();
        this.builder = builder;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
        case 1:
            Bundle data = msg.getData();
            if(data != null) {
                // A missing key reads as 0, since Bundle.getLong returns 0 by default.
                long accountId = data.getLong("account_id");
                long mailboxId = data.getLong("mailbox_id");
                this.builder.showPopup(accountId, mailboxId);
            }
            break;
        case 2:
            this.builder.dismissPopup();
            break;

        }

    }
}
