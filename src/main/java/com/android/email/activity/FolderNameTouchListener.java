/*
 * Set on a folder row's name, it paints the indent, type icon and name light gray during a down or
 * move touch, and resets all three to transparent on up, cancel or any other action.
 */
package com.android.email.activity;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.android.email.activity.FolderTreeViewAdapter.ViewHolder;

class FolderNameTouchListener implements View.OnTouchListener {
	final FolderTreeViewAdapter mAdapter;
	final ViewHolder mHolder;
	
	FolderNameTouchListener(FolderTreeViewAdapter adapter, ViewHolder holder) {
		this.mAdapter = adapter;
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
		// Returning false lets the name's click listener still receive the tap.
		return false;
	}
}
