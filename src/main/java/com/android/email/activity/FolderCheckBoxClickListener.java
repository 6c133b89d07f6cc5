/*
 * Handles a tap on a folder row's checkbox by copying the box's new checked state into the Folder,
 * then passing the folder id and that same state to the adapter's onCheckChanged callback.
 */
package com.android.email.activity;

import android.view.View;

import com.android.email.activity.FolderOperationUtilities.Folder;
import com.android.email.activity.FolderTreeViewAdapter.ViewHolder;

class FolderCheckBoxClickListener implements View.OnClickListener {
	final FolderTreeViewAdapter mAdapter;
	final ViewHolder mHolder;
	final Folder mFolder;

	FolderCheckBoxClickListener(FolderTreeViewAdapter adapter, Folder folder, ViewHolder holder) {
		this.mAdapter = adapter;
		this.mFolder = folder;
		this.mHolder = holder;
	}
	
	public void onClick(View v) {
		mFolder.setChecked(mHolder.checkbox.isChecked());
		mAdapter.onCheckChanged(mFolder.mId, mHolder.checkbox.isChecked());
	}
}
