/*
 * Multi-toggle helper for the flag state. setStateForIds passes newState unchanged to
 * setMessagesFlagged. isFlagged returns true when column 15 of the row is nonzero, and isRead
 * returns true when column 8 is nonzero.
 */
package com.android.email.activity;

import android.database.Cursor;

class ExpandableMessageListFragment$5 implements ExpandableMessageListFragment$MultiToggleHelper {
    final ExpandableMessageListFragment fragment;

    ExpandableMessageListFragment$5(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void setStateForIds(long[] ids, boolean newState) {
        this.fragment.mController.setMessagesFlagged(ids, newState);
    }

    @Override
    public boolean isFlagged(Cursor cursor) {
        boolean result;
        if(cursor.getInt(15) != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean isRead(Cursor cursor) {
        boolean result;
        if(cursor.getInt(8) != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
