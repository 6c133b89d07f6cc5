/*
 * Child click handler that casts the clicked row to MessageListItemV2 for its mailbox id and opens
 * the child's id as a message in that mailbox. Returning true marks the click as handled.
 */
package com.android.email.activity;

import android.view.View;
import android.widget.ExpandableListView;

class ExpandableMessageListFragment$7 implements ExpandableListView.OnChildClickListener {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$7(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView listView, View v, int groupPosition, int childPosition, long id) {
        long mailboxId = ((MessageListItemV2)v).getMailboxId();
        this.fragment.openMessage(mailboxId, id);
        return true;
    }
}
