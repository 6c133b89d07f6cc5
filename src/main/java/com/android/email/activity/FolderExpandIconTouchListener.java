/*
 * Highlights only the expand arrow of a folder row: light gray while a touch is down or moving,
 * and transparent on any other action.
 */
package com.android.email.activity;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.android.email.activity.FolderTreeViewAdapter.ViewHolder;

class FolderExpandIconTouchListener implements View.OnTouchListener {
	final FolderTreeViewAdapter mAdapter;
	final ViewHolder mHolder;

	FolderExpandIconTouchListener(FolderTreeViewAdapter adapter, ViewHolder vh) {
		this.mAdapter = adapter;
		this.mHolder = vh;
	}
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
			mHolder.mExpandIcon.setBackgroundColor(Color.LTGRAY);
			break;
			
		default:
			mHolder.mExpandIcon.setBackgroundColor(Color.TRANSPARENT);
			break;
		}
		
		// False keeps the tap flowing to the arrow's expand click listener.
		return false;
	}
}
