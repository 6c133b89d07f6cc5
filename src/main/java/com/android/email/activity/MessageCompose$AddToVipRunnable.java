package com.android.email.activity;

import com.android.email.chips.AsusChipsUtils;
import com.android.emailcommon.utility.VIPManager;

/**
 * Adds an address that is no contact yet to the VIP group: a contact is made for it, then put
 * in the group.
 */
class MessageCompose$AddToVipRunnable implements Runnable {
    final MessageCompose compose;
    private final String name;
    private final String email;

    MessageCompose$AddToVipRunnable(MessageCompose compose, String name, String email) {
        this.compose = compose;
        this.name = name;
        this.email = email;
    }

    @Override
    public void run() {
        long groupId = AsusChipsUtils.findVipGroupId(compose);
        if (groupId != -1) {
            AsusChipsUtils.addContactToGroup(compose,
                    AsusChipsUtils.createContact(compose, name, email, compose.mAccount), groupId);
            VIPManager.getInstance().updateVipAddresses(compose, null);
        }
    }
}
