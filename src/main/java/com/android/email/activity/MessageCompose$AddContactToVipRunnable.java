package com.android.email.activity;

import com.android.email.chips.AsusChipsUtils;
import com.android.emailcommon.utility.VIPManager;

/**
 * Puts an existing contact in the VIP group.
 */
class MessageCompose$AddContactToVipRunnable implements Runnable {
    final MessageCompose compose;
    private final long contactId;

    MessageCompose$AddContactToVipRunnable(MessageCompose compose, long contactId) {
        this.compose = compose;
        this.contactId = contactId;
    }

    @Override
    public void run() {
        long groupId = AsusChipsUtils.findVipGroupId(compose);
        long rawContactId = AsusChipsUtils.getRawContactId(compose, contactId);
        if (groupId != -1 && rawContactId != -1) {
            AsusChipsUtils.addContactToGroup(compose, rawContactId, groupId);
            VIPManager.getInstance().updateVipAddresses(compose, null);
        }
    }
}
