/*
 * Loader callbacks that fill the hover popup for one message row. onCreateLoader builds an
 * AirMessagesAdapter loader for the row's message id and, for non-compact rows, a group key chosen
 * by the list's grouping mode. onCursorLoaded keeps the cursor on the builder, sizes the popup
 * from its row count, hands it to the adapter and may schedule the popup to show. onLoaderReset
 * releases the cursor again.
 */
package com.android.email.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

class ExpandableMessageListFragment$HoverBuilder$2 implements LoaderManager.LoaderCallbacks {

    final ExpandableMessageListFragment$HoverBuilder builder;
    final MessageListItemV2 val$item;

    ExpandableMessageListFragment$HoverBuilder$2(ExpandableMessageListFragment$HoverBuilder builder, MessageListItemV2 item) {
        this.builder = builder;
        this.val$item = item;
    }

    public void onCursorLoaded(Loader loader, Cursor cursor) {
        this.builder.mCursor = cursor;
        // With exactly one row, the popup list's click, hover and touch listeners are removed, so
        // that single entry does not react to input.
        if(cursor.getCount() == 1) {
            ListView listView = this.builder.popup.getListView();
            if(listView != null) {
                listView.setOnItemClickListener(null);
                listView.setOnHoverListener(null);
                listView.setOnTouchListener(null);
            }
        }

        // The height comes from the new cursor's row count and is set before the adapter receives
        // the cursor.
        this.builder.popup.setHeight(this.builder.computeVerticalOffset(this.builder.mCursor.getCount()));
        this.builder.adapter.swapCursor(this.builder.mCursor);
        // The show message is sent with a 200 ms delay only when an anchor item is set, the
        // fragment is not loading and the adapter has at least one row. Otherwise nothing is
        // scheduled.
        if(this.builder.anchorItemId != -1L && !this.builder.fragment.mCallback.isLoading() && this.builder.adapter.getCount() > 0) {
            this.builder.sendShowMessage(this.val$item, 200L);
        }
    } 

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String groupKey = null;
        // Compact rows get no group key. For other rows, grouping mode 1 keys by subject, mode 4
        // by display name, and any other mode leaves the key null.
        if(!this.val$item.isCompact()) {
            switch(this.builder.fragment.getListContext().getGroupingMode()) {
            case 1:
                groupKey = this.val$item.getSubject();
            	break;
            case 4:
                groupKey = this.val$item.getDisplayName();
            }
             
        }
        return AirMessagesAdapter.createLoader(this.builder.mContext, this.builder.fragment.getListContext(), this.val$item.getMessageId(), groupKey);
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorLoaded(loader, (Cursor)cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The reference is dropped and the adapter releases the cursor it was given.
        this.builder.mCursor = null;
        this.builder.adapter.swapCursor(null);
    }
}
