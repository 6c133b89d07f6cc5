package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.android.email.utils.EmailLog;

import java.util.HashMap;

public abstract class SingleChildAdapterV2 extends BaseExpandableListAdapter {
	
	/**
	 * Classes which implement callback will be notified where the expandable listview should expand
	 * 
	 * All callback methods can be safely provided with an empty implementation
	 */
	public interface Callback {
		/**
		 * Notification that the currently-open (mapped) child should be dropped (unmapped)
		 * 
		 * @param position group position the child was mapped to
		 */
		void onChildRemoved(int position);
		
		/**
		 * Notification that the mapped child is now at a new group position,
		 * sent after the group cursor has been swapped
		 * 
		 * @param position new group position of the child
		 */
		void onChildAdded(int position);

		/**
		 * Notification that the mapped child has been bound to a new group, i.e. the
		 * same child is now open at a new position
		 * 
		 * @param position group position the child was mapped to before the change
		 */
		void onChildReplaced(int position);
	}
	
	/**
	 * Shared no-op callback, so that callers need not check for null.
	 */
	static final class EmptyCallback implements SingleChildAdapterV2.Callback {
		public static final Callback INSTANCE = new EmptyCallback();
		
		private EmptyCallback() {}
		
		/**
		 * Does nothing
		 */
		@Override
		public void onChildRemoved(int position) {}

		/**
		 * Does nothing
		 */
		@Override
		public void onChildAdded(int position) {}

		/**
		 * Does nothing
		 */
		@Override
		public void onChildReplaced(int position) {}
	}
	
	/**
	 * Helper class for {@link SingleChildAdapterV2}
	 */
	static class CursorHelper {
		static class CursorStateObserver extends DataSetObserver {
			final CursorHelper helper;
			CursorStateObserver(final CursorHelper helper) {
				this.helper = helper;
			}

			/**
			 * The helper becomes valid again once its cursor reports new data, even if it had been
			 * invalidated before.
			 */
			@Override
			public void onChanged() {
				helper.valid = true;
				helper.adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onInvalidated() {
				helper.valid = false;
				helper.adapter.notifyDataSetInvalidated();
			}
		}
		
		private Cursor mCursor;
        private long[] ids; 
		private int idColumnIndex;
		private CursorStateObserver observer;
		boolean valid;
        final SingleChildAdapterV2 adapter;
		
		CursorHelper(final SingleChildAdapterV2 adapter, final Cursor cursor) {
			this.adapter = adapter;
			observer = new CursorStateObserver(this);
			assignCursor(cursor, null);
		}
		CursorHelper(final SingleChildAdapterV2 adapter, final Cursor cursor, final long[] ids) {
			this.adapter = adapter;
			observer = new CursorStateObserver(this);
			assignCursor(cursor, ids);		
		}
		private void assignCursor(final Cursor cursor, final long[] ids) {
			// A null or closed cursor leaves the helper invalid. Counts are then 0, ids and
			// positions read as -1, and moveTo returns null.
			valid = cursor != null && !cursor.isClosed();
			if(valid) {
				mCursor = cursor;
				idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
				cursor.registerDataSetObserver(observer);
				this.ids = ids;
			} else {
				mCursor = null;
				idColumnIndex = -1;
				this.ids = null;
			}
		}
		void setCursor(final Cursor cursor) {
			swapCursor(cursor, null);
		}
		/**
		 * Returns the cached ids, reading them from the cursor first when none are
		 * cached and read is set
		 */
		long[] getIds(final boolean read) {
			if(!isValid()) {
				return null;
			} else if(ids == null & read) {
				ids = readIds(mCursor);
			}
			return ids;
		}
		/**
		 * Swapping in the current cursor again does nothing, and the ids passed with it are
		 * ignored. The observer is unregistered whenever an old cursor is held, so the
		 * registration stays paired with the one in assignCursor.
		 */
		void swapCursor(final Cursor other, long[] ids) {
			if(other != mCursor) {
				if(mCursor != null) { // was registered
					mCursor.unregisterDataSetObserver(observer);
				}
				assignCursor(other, ids);
				if(valid) {
					adapter.notifyDataSetChanged();
				} else {
					adapter.notifyDataSetInvalidated();
				}
			}
		}
		int getCount() {
			// The length of the id array, when one is set, takes the place of the cursor's row
			// count.
			return isValid() ?
					(ids != null ? 
						ids.length :
						mCursor.getCount()) :
					0;
		}
		Cursor getCursor() {
			return mCursor;
		}
		long getId(final int position) {
			// Cached ids take precedence. Positions past the end of the array fall back to the
			// cursor's _id column, and negative or unreachable positions give -1.
			return position >= 0 & isValid() ? 
				(ids != null && position < ids.length ?
					ids[position] :
				(mCursor.moveToPosition(position) ?
					mCursor.getLong(idColumnIndex) :
					// position isn't a valid row
					-1)) :
				-1;
		}
		boolean isValid() {
			return valid;
		}
		Cursor moveTo(int position) {
			return isValid() && mCursor.moveToPosition(position) ? mCursor : null;
		}
	}
	protected Callback callback;
	private CursorHelper childHelper;
	private CursorHelper groupHelper;
	private String childKeyword;
	// child's group position - also can be used to assess if there's a group child
	// using the position can inform the caller if the mapped child can be shown,
	// if the position is valid - and scrolled to if necessary
	private Integer childGroupPosition; // position the child resides, or null if the keyword can't be found
	private HashMap keywordPositions;
	protected Context mContext;

	public SingleChildAdapterV2(final Cursor cursor, final long[] ids, 
			final Context context, final Callback callback) {
		mContext = context;
        // A null callback is replaced with the no-op instance, so the callback field is never null
        // and calls need no null check.
        if(callback == null) {
            this.callback = EmptyCallback.INSTANCE;
        } else {
        	this.callback = callback;
        }
		groupHelper = new CursorHelper(this, cursor, ids);
        childHelper = new CursorHelper(this, null);
        keywordPositions = new HashMap();
        childKeyword = null;
        childGroupPosition = null;
	}
	
	/**
	 * Returns null for a null or closed cursor, a cursor without an _id column, or an empty one. A
	 * row that cannot be reached gets -1. The cursor is left past its last row.
	 */
	public static long[] readIds(final Cursor other) {
		long[] ids = null;
		if(other != null && other.isClosed() != true) {
			final int columnIndex = other.getColumnIndex(BaseColumns._ID);
			final int count = other.getCount();
			if(columnIndex >= 0 & count > 0) {
				ids = new long[count];
				other.moveToPosition(-1);
				for(int i = 0; i < count; ++i) {
					if(other.moveToNext()) {
						ids[i] = other.getLong(columnIndex);
					} else {
						ids[i] = -1;
					}
				}
			}
		}
		return ids;
	}

	public int getKeywordPosition(final String keyword) {
		Integer position = (Integer) keywordPositions.get(keyword);
		// only a valid found position is returned, otherwise -1
		return(position != null && position.intValue() >= 0 ? position.intValue() : -1);
	}

	/**
	 * Returns the group position the child is mapped to, or -1 when it is unmapped. Any keyword
	 * without a non-negative position in the map unmaps the child, and its cursor is not kept.
	 */
	public synchronized int swapChildCursor(final Cursor cursor, final long[] ids, final String keyword) {
		if(cursor == null) { // null cursor means unmap and deactivate adapter
			childHelper.setCursor(null);
			childKeyword = null;
			childGroupPosition = null;
			return -1;
		} else if(cursor.isClosed()) {
			// The checks for a closed cursor and a null keyword run only when the cursor is
			// non-null. A null cursor always unmaps.
			throw new IllegalArgumentException("SingleChildAdapter: attempted to swap in a closed cursor with swapChildCursor");
		} else if(keyword == null) {
			// should not allow unexpected behavior down the stack
			throw new IllegalArgumentException("SingleChildAdapter: childKeyword in swapChildCursor cannot be null");
		}

		Integer position = (Integer) keywordPositions.get(keyword);
		// don't acknowledge cursor w/o corresponding group
		if(position == null || position.intValue() < 0) {
			childHelper.setCursor(null);
			childKeyword = null;
			childGroupPosition = null;
			return -1;
		}
		childHelper.swapCursor(cursor, ids);
		childKeyword = keyword;
		childGroupPosition = position;
		
		return childGroupPosition.intValue();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Sets the listener for position changes
	 */
	public void setCallback(Callback listener) {
		// Passing null keeps the current listener rather than clearing it.
		callback = listener == null ? callback : listener;
	}

	/**
	 * The group cursor, the keyword map and the mapped child's position are updated together here.
	 * oldGroupPosition is read before the map is replaced, because the child is relocated by
	 * looking its keyword up in the new map.
	 */
	public boolean swapGroupCursor(Cursor cursor, final long[] ids, HashMap positions, int column) {
		if(cursor != null && cursor.isClosed()) {
			throw new IllegalArgumentException("SingleChildAdapter: attempted to swap in a closed cursor with swapGroupCursor");
		}
		boolean success = true;
		
		Integer oldGroupPosition = childGroupPosition;
		// A map that is passed in becomes the lookup table itself and is not copied. With a null
		// map, the map currently in use is cleared and rebuilt from the cursor, and that may be a
		// map passed in by an earlier call.
		if(positions != null) {
			keywordPositions = positions;
		} else {
	        keywordPositions.clear();
			// A negative column leaves the map empty, as setGroupCursor does with -1. Any mapped
			// child then cannot be found and is reported through onChildRemoved.
			if(cursor != null & column >= 0) {
				cursor.moveToPosition(-1);
				try {
					while(cursor.moveToNext()) {
						// With duplicate keywords the later row overwrites the earlier one, so the
						// last matching position wins.
						keywordPositions.put(cursor.getString(column), cursor.getPosition());
					}
				} catch(IllegalStateException e) {
					EmailLog.e("SingleChildAdapter", "swapGroupCursor failed (cursor broken during map rebuild); clearing group cursor");
					success = false;
					// cursor is invalid, so don't map it
					cursor = null;
					keywordPositions.clear();
				}
			}
		}
	
		// address any change in the mapped child's position
		Integer newChildPosition = (Integer) keywordPositions.get(childKeyword);
		boolean reAppoint = false;
		// Callbacks fire only when a child was mapped at a non-negative position and its position
		// differs from before. An unchanged position sends nothing.
		if(oldGroupPosition != null && oldGroupPosition.intValue() >= 0 && !oldGroupPosition.equals(newChildPosition)) {
			// there's a mapped child that should be repositioned or dropped
			if(newChildPosition != null && newChildPosition.intValue() >= 0) {
				// keyword found, and a position for it
				childGroupPosition = newChildPosition;
				reAppoint = true;
				callback.onChildReplaced(oldGroupPosition.intValue()); // notification of position change of the mapped child
			} else { // couldn't relocate keyword, so drop it
				callback.onChildRemoved(oldGroupPosition.intValue());
				childHelper.setCursor(null);
				childKeyword = null;
				childGroupPosition = null;
			}
		}
		
		// address swap after positions have been updated
		groupHelper.swapCursor(cursor, ids);
		
		if(reAppoint) {
			// notify after the group cursor has been swapped so the position index is valid
			callback.onChildAdded(newChildPosition.intValue());
		}
		
		return success;
	}
	
	public long[] getGroupIds(final boolean read) {
		return groupHelper.getIds(read);
	}	
	public long[] getChildIds(final boolean read) {
		return childHelper.getIds(read);
	}
	
	protected abstract void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild);
	
    /**
     * Bind an existing view with the given data
     * 
     * @param view Existing view, returned earlier by {@link #newGroupView}
     * @param context Interface to application's global information
	 * @param isExpanded True if the group is expanded, false otherwise
     * @param cursor The cursor from which to get the data. The cursor is
     *            already moved to the correct position
     * @see #getGroupView(int, boolean, View, ViewGroup)
     */
	protected abstract void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded);

	/**
	 * Only the group that currently holds the mapped child returns a child. Every other group gets
	 * null here, -1 from getChildId, and is not selectable.
	 */
	@Override
	public Cursor getChild(final int groupPosition, final int keywordPosition) {
		return this.childGroupPosition != null && this.childGroupPosition.intValue() == groupPosition ?
				this.childHelper.moveTo(keywordPosition) :
				null;
	}

	@Override
	public long getChildId(final int groupPosition, final int keywordPosition) {
		return this.childGroupPosition != null && this.childGroupPosition.intValue() == groupPosition ?
				this.childHelper.getId(keywordPosition) :
				-1;
	}	
	
	@Override
	public View getChildView(final int groupPosition, final int keywordPosition, final boolean isLastChild,
			View convertView, final ViewGroup parent) {
		// Requesting a child view for any group other than the mapped one throws, so the list must
		// only ask for children where getChildrenCount is non-zero.
		if(this.childGroupPosition == null || this.childGroupPosition.intValue() != groupPosition) {
			throw new IllegalArgumentException("SingleChildAdapter: group position mismatch in getChildView:"
					+ "\n\tCurrent child position: " + this.childGroupPosition
					+ "\n\tPosition requested by caller: " + groupPosition);
		} else {
			final Cursor cursor = this.childHelper.moveTo(keywordPosition);
			if(cursor != null && !cursor.isClosed()) {
				if(convertView == null) {
					convertView = newChildView(mContext, cursor, isLastChild, parent);
				}
				bindChildView(convertView, mContext, cursor, isLastChild);
			} else {
				throw new IllegalArgumentException("SingleChildAdapter: attempted to bind an invalid cursor of position " + keywordPosition + " in getChildView");
			}
	
			return convertView;
		}
	}

	/**
	 * Only the group that holds the mapped child cursor has children
	 */
	@Override
	public int getChildrenCount(final int groupPosition) {
		return childGroupPosition != null && childGroupPosition.intValue() == groupPosition ? 
			childHelper.getCount() :
			0;
	}

	public Cursor getCursor() {
		return groupHelper.getCursor();
	}
	
	@Override
	public Cursor getGroup(final int groupPosition) {
		return groupHelper.moveTo(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return groupHelper.getCount();
	}
	
	@Override
	public long getGroupId(final int groupPosition) {
		return groupHelper.getId(groupPosition);
	}
	
    /**
     * Creates a new view and binds the cursor to it
     * @param context Interface to application's global information
     * @param cursor The cursor from which to get the data. The cursor is
     *            already moved to the correct position
	 * @param isExpanded True if the group is expanded, false otherwise
     * @param parent The parent to which the new view is attached to
     * @return A view
     * @see #getGroupView(int, boolean, View, ViewGroup)
     */
	protected abstract View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent);

	/**
	 * Retrieves a group view bound to the group cursor
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        Cursor cursor = groupHelper.moveTo(groupPosition);
		if(cursor != null && cursor.isClosed() != true) {
			// A recycled view is rebound as it is. A new view is created only when none is
			// supplied.
			if(convertView == null) {
				convertView = newGroupView(mContext, cursor, isExpanded, parent);
			}
			bindGroupView(convertView, mContext, cursor, isExpanded);
		} else {
			throw new IllegalArgumentException("SingleChildAdapter: attempted to bind an invalid cursor of position " + groupPosition + " in getGroupView");
		}

		return convertView;
	}

	/**
	 * Ids come from the _id column or from a supplied id array, so they stay the same across
	 * cursor swaps.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int keywordPosition) {
		return childGroupPosition != null && childGroupPosition.intValue() == groupPosition;
	}

	public int getChildCursorCount() {
		return childHelper.getCount();
	}
	public Cursor getChildCursor() {
		return childHelper.getCursor();
	}
	public int getChildGroupPosition() {
		return childGroupPosition != null ? childGroupPosition.intValue() : -1;
	}
	public boolean setGroupCursor(final Cursor cursor) {
		return swapGroupCursor(cursor, null, null, -1);
	}

    /**
     * Makes a new view to hold the data pointed to by cursor.
     * @param context Interface to application's global information
     * @param cursor The cursor from which to get the data. The cursor is
     *            already moved to the correct position
     * @param isLastChild True if this is the last child in its group
     * @param parent The parent to which the new view is attached to
     * @return the newly created view.
     * @see #getChildView(int, int, boolean, View, ViewGroup)
     */
	protected abstract View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent);

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

	@Override
	public void onGroupCollapsed(final int groupPosition) {
		// nothing is done when a group collapses
        if(childGroupPosition != null && childGroupPosition.intValue() != groupPosition) {
        }
	}
	
	
}
