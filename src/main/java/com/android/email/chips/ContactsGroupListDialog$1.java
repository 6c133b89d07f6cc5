/*
 * Background task started when a group row is tapped. It creates a contact from the stored display
 * name and email key under the dialog's account, then adds that contact to the chosen group by its
 * id.
 */
package com.android.email.chips;

import android.app.Activity;

class ContactsGroupListDialog$1 implements Runnable {

    final String name;
    final String entryKey;
    final ContactsGroupItem item;
    final ContactsGroupListDialog dialog;
    // taken while the dialog is still attached: it is dismissed before this runs
    final Activity activity;

    ContactsGroupListDialog$1(ContactsGroupListDialog groupListDialog, String displayName, String key, ContactsGroupItem groupItem) {
        super();
        dialog = groupListDialog;
        name = displayName;
        entryKey = key;
        item = groupItem;
        activity = groupListDialog.getActivity();
    }

    public void run() {
        // The contact is created first because its result is what addContactToGroup receives,
        // together with the group id.
        AsusChipsUtils.addContactToGroup(activity,
                AsusChipsUtils.createContact(activity, name, entryKey, dialog.account), item.getId());
    }
}
