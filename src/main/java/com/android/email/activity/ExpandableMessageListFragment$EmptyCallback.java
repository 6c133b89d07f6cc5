/*
 * A do-nothing ExpandableMessageListFragment$Callback shared through the single EMPTY instance.
 * Every void method has an empty body, every boolean query returns false and getSelectedPosition
 * returns 0. The private constructor keeps EMPTY the only instance.
 */
package com.android.email.activity;

import java.util.Set;

final class ExpandableMessageListFragment$EmptyCallback implements ExpandableMessageListFragment$Callback {
    public static final ExpandableMessageListFragment$Callback EMPTY;

    static {
        EMPTY = new ExpandableMessageListFragment$EmptyCallback();
    }

    private ExpandableMessageListFragment$EmptyCallback() {
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public long getSelectedPosition() {
        // 0 is returned rather than -1, but hasSelectedPosition is false, so a caller that checks
        // it first, as the group loader callback does, never uses this value.
        return 0L;
    }

    @Override
    public boolean hasSelectedPosition() {
        return false;
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onMessageClicked(long groupId, long accountId, long messageId, int listType) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void closeGroup() {}

    @Override
    public void setLoading(boolean isLoading) {
    }

    @Override
    public void setSelectedIds(Set selectedMessages) {
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public void setTitle(int selectedCount, String title) {
    }

    @Override
    public void onDeleteMessages(Set selectedMessages) {
    }

    @Override
    public void onFilterMessages(int filterType, String filterText) {
    }
}
