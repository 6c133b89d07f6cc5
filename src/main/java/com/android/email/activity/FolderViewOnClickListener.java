/*
 * Handles a folder row click. With the expand flag it collapses or expands the folder's subtree in
 * the adapter's visible list; otherwise it reports the folder id as selected in checkbox mode, or
 * as opened without checkboxes. The folder is read at construction, so the position must match the
 * visible list at that moment.
 */
package com.android.email.activity;

import android.view.View;

import com.android.email.activity.FolderOperationUtilities.Folder;

import java.util.ArrayList;
import java.util.Iterator;

class FolderViewOnClickListener implements View.OnClickListener {
	final FolderTreeViewAdapter mAdapter;
	private long mFolderId;
	private Folder mFolder;
	private boolean mIsExpandClick;
	private int mPosition;
	private FolderTreeViewAdapter mListAdapter;
	
	public FolderViewOnClickListener(FolderTreeViewAdapter adapter, boolean isExpandClick, int position, FolderTreeViewAdapter list) {
		this.mAdapter = adapter;
		mFolderId = -1L;
		mIsExpandClick = isExpandClick;
		mPosition = position;
		mListAdapter = list;
		
		if (mListAdapter != null)
			mFolder = (Folder) mListAdapter.getItem(mPosition);
		if (mFolder != null)
			mFolderId = mFolder.getId();
	}
	
	@Override
	public void onClick(View v) {
		
		if(mListAdapter == null || mFolder == null) return;
		
		if (mIsExpandClick) {
			if (mFolder.hasChildren()) {
				ArrayList arraylist = mListAdapter.getAllFolders();
				ArrayList arraylist1 = mListAdapter.getVisibleFolders();
				if (mFolder.isExpanded()) {
					mFolder.setExpanded(false);
					ArrayList tempArrayList = new ArrayList();
					// Collapse removes the following rows that are deeper than this one, stopping
					// at the first that is not; at depth 1 followed by depths 2, 3, 2, 1, three
					// rows go.
					for (int j = mPosition + 1; j < arraylist1.size()
							&& mFolder.getDepth() < ((Folder) arraylist1.get(j)).getDepth(); j++) 
					{
						tempArrayList.add(arraylist1.get(j));
					}
					
					arraylist1.removeAll(tempArrayList);
					mListAdapter.notifyDataSetChanged();
				} 
				else 
				{
					mFolder.setExpanded(true);
					int i = mPosition + 1;
					Iterator iterator = arraylist.iterator();
				
					// Expand inserts only direct children, in all-folders order and collapsed,
					// right after this row.
					while (iterator.hasNext()) {
						Folder folder = (Folder) iterator.next();
						if (folder.getParentId() == mFolderId) {
							folder.setExpanded(false);
							arraylist1.add(i, folder);
							i++;
						}
					}
				
					mListAdapter.notifyDataSetChanged();
				}
			}
		} else {
			if (mAdapter.mShowCheckboxes)
				mAdapter.onFolderSelected(mFolderId);
			else
				mAdapter.onFolderOpened(mFolderId);
		}
	}

}
