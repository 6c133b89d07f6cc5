/*
 * Runnable holding a map from group key to MultiGroupingToggleItem, the target state and a
 * MultiToggleHelper. run walks the map once, gathers ids into one list and makes a single helper
 * call.
 */
package com.android.email.activity;

import com.android.emailcommon.utility.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/** Collects the message ids of all groups whose state differs from the new value and applies it. */
class ExpandableMessageListFragment$3 implements Runnable {
    final ExpandableMessageListFragment fragment;
    final HashMap val$groups;
    final boolean val$newValue;
    final ExpandableMessageListFragment$MultiToggleHelper val$helper;

    ExpandableMessageListFragment$3(ExpandableMessageListFragment fragment, HashMap groups, boolean newValue, ExpandableMessageListFragment$MultiToggleHelper helper) {
        this.fragment = fragment;
        this.val$groups = groups;
        this.val$newValue = newValue;
        this.val$helper = helper;
    }

    @Override
    public void run() {
        LinkedList selectedIds = new LinkedList();
        HashMap groups = this.val$groups;
        Iterator groupIterator = groups.keySet().iterator();
        while(groupIterator.hasNext()) {
            long group = ((Long)groupIterator.next()).longValue();
            ExpandableMessageListFragment$MultiGroupingToggleItem item = (ExpandableMessageListFragment$MultiGroupingToggleItem)this.val$groups.get(Long.valueOf(group));
            // Groups already in the target state are skipped. With newValue true, a checked group
            // adds nothing and an unchecked one adds all its labels.
            if(item.checked != this.val$newValue) {
                String[] labels = item.labels;
                for(String label : labels) {
                    // Each label must be a decimal long. Otherwise Long.parseLong throws
                    // NumberFormatException and the helper is never called.
                    selectedIds.add(Long.valueOf(Long.parseLong(label)));
                }
            }
        }

        // The helper is called even when no group matched, in that case with an empty array.
        this.val$helper.setStateForIds(Utility.toPrimitiveLongArray(selectedIds), this.val$newValue);
    }
}
