/*
 * Group click handler that reads the mailbox id from the clicked row, which must be a
 * MessageListItemV2 or the cast throws, and opens the group's id as a message. Returning true
 * marks the click handled, so the list does not expand or collapse the group itself.
 */
package com.android.email.activity;

import android.view.View;
import android.widget.ExpandableListView;

class ExpandableMessageListFragment$6 implements ExpandableListView.OnGroupClickListener {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$6(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {
        long mailboxId = ((MessageListItemV2)view).getMailboxId();
        this.fragment.openMessage(mailboxId, id);
        return true;
    }
}
