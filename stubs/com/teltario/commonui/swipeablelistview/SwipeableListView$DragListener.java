// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.swipeablelistview.SwipeableListView$DragListener:
// told when a row of a SwipeableListView is picked up and where it is dropped.
package com.teltario.commonui.swipeablelistview;

public interface SwipeableListView$DragListener {
    void onDragStarted(int position);

    void onItemMoved(int fromPosition, int toPosition);
}
