/*
 * Holds at most one lock as an id, a non-zero value and a non-zero slot, with value 0 meaning
 * unlocked. The adapter releases slot 1 when a group cursor is set or swapped, and slot 2 when a
 * child cursor is swapped.
 */
package com.android.email.activity;

class GroupedMessagesAdapter$ItemViewLock {
    final GroupedMessagesAdapter adapter;
    private long lockedId;
    private int lockedValue;
    private int lockedSlot;

    GroupedMessagesAdapter$ItemViewLock(GroupedMessagesAdapter adapter) {
        this.adapter = adapter;
        this.clear();
    }

    private void clear() {
        this.lockedId = -1;
        this.lockedValue = 0;
        this.lockedSlot = 0;
    }
    /**
     * Returns true when nothing is locked or the lock was just cleared. For example, after
     * lock(42, 3, 2), releaseIfMatches(1) returns false and keeps the lock.
     */
    public boolean releaseIfMatches(int slot) {
        boolean didClear = true;
        if (this.lockedValue != 0) {
            if (this.lockedSlot == slot) {
                clear();
            } else {
                didClear = false;
            }
        }
        return didClear;
    }

    public int getLockedValue(long id, int slot) {
        if (this.lockedValue != 0 && this.lockedId == id && this.lockedSlot == slot) return this.lockedValue;
        return 0;
    }

    // One slot holds the lock at a time; only releaseIfMatches with the same slot releases it.
    public void lock(long id, int value, int slot) {
        // A negative id, a zero value or a zero slot leaves the current lock unchanged.
        if (id >= 0 && value != 0 && slot != 0) {
            this.lockedId = id;
            this.lockedValue = value;
            this.lockedSlot = slot;
        }
    }
}
