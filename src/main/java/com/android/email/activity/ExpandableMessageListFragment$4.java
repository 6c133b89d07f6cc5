/*
 * Multi-toggle helper for the read state. setStateForIds passes the inverse of newState to
 * setMessagesRead, so a newState of true marks the messages unread. isFlagged and isRead both test
 * column 7 of the row and return true when it is 0.
 */
package com.android.email.activity;

import android.database.Cursor;

class ExpandableMessageListFragment$4 implements ExpandableMessageListFragment$MultiToggleHelper {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$4(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void setStateForIds(long[] ids, boolean newState) {
        this.fragment.mController.setMessagesRead(ids, !newState);
    }

    @Override
    public boolean isFlagged(Cursor cursor) {
        boolean result;
        if(cursor.getInt(7) == 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isRead(Cursor cursor) {
        boolean result;
        if(cursor.getInt(7) == 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
