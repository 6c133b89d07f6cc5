/*
 * Declares the hooks the adapter reports to: item clicks, long clicks and checks, selection count
 * changes, group selection checks, and mapping between list positions and section indexes in both
 * directions.
 */
package com.android.email.activity;

public interface GroupedMessagesAdapter$Callback {
	public void onItemClicked(MessageListItemV2 view);
	public void onItemLongClicked(MessageListItemV2 view);
	public void onItemChecked(MessageListItemV2 view, boolean isSelected, boolean isChecked);
	public int getSectionIndex(int position);
	public int getSectionPosition(int sectionIndex);
	public boolean isGroupSelected(int childCount);
	public void onSelectionCountChanged(MessageListItemV2 itemView, boolean isChecked, int numSelected);
}
