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

    /** The given messages are being deleted from the list's selection. */
    void onDeleteMessages(Set selectedMessages);

    /** Shows the list filtered by the given MessageFilter type and text. */
    void onFilterMessages(int filterType, String filterText);

}
