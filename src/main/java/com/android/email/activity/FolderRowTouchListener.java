/*
 * Set on a row's indent text by the adapter, it paints the indent, type icon and name light gray
 * while a touch is down or moving, and transparent on any other action, so the three show as one
 * pressed row.
 */
package com.android.email.activity;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.android.email.activity.FolderTreeViewAdapter.ViewHolder;

class FolderRowTouchListener implements View.OnTouchListener {
	final FolderTreeViewAdapter mAdapter;
	final ViewHolder mHolder;

	FolderRowTouchListener(FolderTreeViewAdapter folderTreeViewAdapter, ViewHolder holder) {
		this.mAdapter = folderTreeViewAdapter;
		this.mHolder = holder;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
			mHolder.mIndentText.setBackgroundColor(Color.LTGRAY);
			mHolder.mTypeIcon.setBackgroundColor(Color.LTGRAY);
			mHolder.mNameText.setBackgroundColor(Color.LTGRAY);
        break;
        
        default:
        	mHolder.mIndentText.setBackgroundColor(Color.TRANSPARENT);
			mHolder.mTypeIcon.setBackgroundColor(Color.TRANSPARENT);
			mHolder.mNameText.setBackgroundColor(Color.TRANSPARENT);
		}
		// False leaves the event to the click listener.
		return false;
	}
}
