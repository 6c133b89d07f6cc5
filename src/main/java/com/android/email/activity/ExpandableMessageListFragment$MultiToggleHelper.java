/*
 * Reads the read or flagged state from a cursor row and applies one state to many ids.
 */
package com.android.email.activity;

import android.database.Cursor;

interface ExpandableMessageListFragment$MultiToggleHelper {
  boolean isFlagged(Cursor cursor);
  
  boolean isRead(Cursor cursor);
  
  void setStateForIds(long[] ids, boolean newState);
}
