/*
 * Adapts a folder tree to a ListView from two lists: every folder, and the visible subset that
 * FolderViewOnClickListener edits in place when a row is expanded or collapsed. getView builds
 * each row from scratch. It indents by depth, chooses an icon by type, styles the name and expand
 * arrow from the folder's state, and wires touch-highlight and click listeners. Subclasses handle
 * selection, opening and checkbox changes through the three abstract callbacks.
 */
package com.android.email.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.email.activity.FolderOperationUtilities.Folder;

import java.util.ArrayList;

public abstract class FolderTreeViewAdapter extends BaseAdapter {
	private ArrayList mVisibleFolders;
	private ArrayList mAllFolders;
	private LayoutInflater mInflater;

	/**
	 * Decides both whether rows show checkboxes and whether a row click means selection or
	 * opening.
	 */
	boolean mShowCheckboxes = false;

	public FolderTreeViewAdapter(ArrayList allfolders, ArrayList visiblefolders, LayoutInflater inflater, boolean checkbox) {
		mAllFolders = allfolders;
		mVisibleFolders = visiblefolders;
		mInflater = inflater;
		mShowCheckboxes = checkbox;
	}

	public abstract void onFolderSelected(long folderId);
	public abstract void onFolderOpened(long folderId);
	public abstract void onCheckChanged(long folderId, boolean ischeck);
	
	public ArrayList getVisibleFolders() {
		return mVisibleFolders;
	}
	
	public ArrayList getAllFolders() {
		return mAllFolders;
	}
	
	@Override
	public int getCount() {
		return mVisibleFolders.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleFolders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever a subtree is shown or hidden.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// convertView is not reused: every call inflates a new row and attaches new listeners.
		View rowView = this.mInflater.inflate(2130968655, null);
		final ViewHolder holder = new ViewHolder(this);
		
		holder.mExpandIcon = (ImageView)rowView.findViewById(2131755285);
		holder.mIndentText = (TextView)rowView.findViewById(2131755286);
		holder.mTypeIcon = (ImageView)rowView.findViewById(2131755287);
		holder.mNameText = (TextView)rowView.findViewById(2131755288);
		holder.checkbox = (CheckBox)rowView.findViewById(2131755290);
		
		rowView.setTag(holder);
		
		final Folder fv = (Folder)mVisibleFolders.get(position);

		long indent = fv.getDepth();
		
		// Indent is capped at five levels, so depth 7 gets the same 20 spaces as depth 5.
		if (indent >= 5) {
        	indent = 5;
		}

		final StringBuilder builder = new StringBuilder();
		for (int i=0; i<indent; i++) {
			builder.append("    ");
		}
		
		holder.mIndentText.setText(builder);
		
		holder.mIndentText.setOnTouchListener(new FolderRowTouchListener(this, holder));
		// Indent, icon and name clicks use non-expand listeners bound to this position.
		holder.mIndentText.setOnClickListener(new FolderViewOnClickListener(this, false, position, this));
		
		// Types with no case of their own share the default icon.
		switch(fv.mType) {
        case 0:
            holder.mTypeIcon.setImageResource(2130837622);
            break;
        case 5:
            holder.mTypeIcon.setImageResource(2130837627);
            break;
        case 6:
            holder.mTypeIcon.setImageResource(2130837629);
            break;
        case 7:
            holder.mTypeIcon.setImageResource(2130837615);
            break;
        default:
            holder.mTypeIcon.setImageResource(2130837619);
            break;
		}
		
		holder.mTypeIcon.setOnTouchListener(new FolderTypeIconTouchListener(this, holder));
		holder.mTypeIcon.setOnClickListener(new FolderViewOnClickListener(this, false, position, this));
		
		holder.mNameText.setText(fv.getDisplayName());
		
		// Type -3 rows get gray, normal text and no touch or click listener on the name.
		if(fv.mType == -3) {
			holder.mNameText.setTextColor(Color.DKGRAY);
			holder.mNameText.setTypeface(null, Typeface.NORMAL);
		} else {
	        // Bold marks a folder whose children are hidden.
	        if (fv.hasChildren() && !fv.isExpanded()) {
	        	holder.mNameText.setTypeface(null, Typeface.BOLD);
	        }
	        else {
	        	holder.mNameText.setTypeface(null, Typeface.NORMAL);
	        }
			
			holder.mNameText.setTextColor(Color.BLACK);
			holder.mNameText.setOnTouchListener(new FolderNameTouchListener(this, holder));
			holder.mNameText.setOnClickListener(new FolderViewOnClickListener(this, false, position, this));
		}
		
		// Type -3 rows drop the indent and type icon. Their expand icon still holds its space when
		// the id is -5 and is removed otherwise.
		if (fv.mType == -3) {
			holder.mExpandIcon.setImageResource(2130837527);
			holder.mIndentText.setVisibility(View.GONE);
			holder.mTypeIcon.setVisibility(View.GONE);
			
			if(fv.mId != -5L)
				holder.mExpandIcon.setVisibility(View.GONE);
			else
				holder.mExpandIcon.setVisibility(View.INVISIBLE);
		} else if (fv.hasChildren()) {
			if (!fv.isExpanded()) {
				holder.mExpandIcon.setImageResource(2130837527);
				holder.mExpandIcon.setVisibility(View.VISIBLE);
			} else {
				holder.mExpandIcon.setImageResource(2130837529);
				holder.mExpandIcon.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Leaf rows keep the arrow's space but hide it, so their names line up with those of
			// parent rows.
			holder.mExpandIcon.setImageResource(2130837527);
			holder.mExpandIcon.setVisibility(View.INVISIBLE);
		}
		
		holder.mExpandIcon.setOnTouchListener(new FolderExpandIconTouchListener(this, holder));
		// Only this listener carries the expand flag, so tapping the arrow toggles the subtree
		// instead of reporting the folder.
		holder.mExpandIcon.setOnClickListener(new FolderViewOnClickListener(this, true, position, this));
		
		if (mShowCheckboxes) {
			// The checkbox is visible, set the value and listeners
			boolean ischeck = fv.isChecked();
			boolean isenable = true;
			
			// Type 0 rows show checked and cannot be toggled, while the Folder's stored flag is
			// left unchanged.
			if(fv.mType == 0) {
				ischeck = true;
				isenable = false;
			}
			
			holder.checkbox.setChecked(ischeck);
			holder.checkbox.setEnabled(isenable);

			holder.checkbox.setOnClickListener(new FolderCheckBoxClickListener(this, fv, holder));
			
			// Since the row was just inflated, this adds 40 pixels once to the layout's right
			// padding.
			holder.checkbox.setPadding(holder.checkbox.getPaddingLeft(), holder.checkbox.getPaddingTop(), holder.checkbox.getPaddingRight() + 40, holder.checkbox.getPaddingBottom());
			} else {
				// No checkboxes in this list.  Turn off visibility and state
				holder.checkbox.setVisibility(View.GONE);
				holder.checkbox.setChecked(false);
				holder.checkbox.setEnabled(false);
		}

		return rowView;
	}

	public interface FolderConstant {
	}

	/**
	 * Stored as the row's tag; the touch listeners recolor its views together.
	 */
	public static class ViewHolder {
		final FolderTreeViewAdapter mAdapter;

		public ViewHolder(FolderTreeViewAdapter adapter) {
			this.mAdapter = adapter;
		}

		ImageView	mExpandIcon;
		TextView	mIndentText;
		ImageView	mTypeIcon;
		TextView	mNameText;
		CheckBox	checkbox;
	}

}
