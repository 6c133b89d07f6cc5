package com.android.email.activity;

import java.util.Set;

/**
 * Callers check hasSelectedPosition and treat -1 from getSelectedPosition as no selection.
 */
public interface ExpandableMessageListFragment$Callback {

    boolean isExpandable();

    void onMessageClicked(long groupId, long accountId, long messageId, int listType);

    void setLoading(boolean isLoading);

    void setTitle(int selectedCount, String title);

    void setSelectedIds(Set selectedMessages);

    void clearSelection();

    boolean isLoading();

    void onRefresh();

    boolean hasSelection();

    void selectAll();

    void closeGroup();

    long getSelectedPosition();

    boolean hasSelectedPosition();

}
