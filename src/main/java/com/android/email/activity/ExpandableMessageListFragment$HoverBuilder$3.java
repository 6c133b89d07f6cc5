/*
 * Popup item click handler that dismisses the popup first. It then opens the clicked row's id as a
 * message in the mailbox id captured when the listener was created.
 */
package com.android.email.activity;

import android.view.View;
import android.widget.AdapterView;

class ExpandableMessageListFragment$HoverBuilder$3 implements AdapterView.OnItemClickListener {

    final ExpandableMessageListFragment$HoverBuilder builder;
    final long val$mailboxId;

    ExpandableMessageListFragment$HoverBuilder$3(ExpandableMessageListFragment$HoverBuilder builder, long mailboxId) {
        this.builder = builder;
        this.val$mailboxId = mailboxId;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View v, int position, long id) {
        this.builder.dismissPopup();
        this.builder.fragment.openMessage(this.val$mailboxId, id);
    }
}
