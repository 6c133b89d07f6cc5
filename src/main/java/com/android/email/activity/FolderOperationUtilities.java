/*
 * Loads an account's visible folders from the Mailbox content provider and orders them as a tree.
 * loadFolders keys rows by id in a LinkedHashMap that keeps query order. getFolderTree links each
 * folder to its parent's child list, then flattens from each root, so every folder is followed by
 * its descendants and carries its depth. Folder adds the list state that the tree adapter reads
 * and changes.
 */
package com.android.email.activity;

import android.app.Activity;
import android.database.Cursor;

import com.android.emailcommon.provider.Mailbox;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class FolderOperationUtilities {
    // Appends the folder and all of its descendants depth-first, recording each folder's depth
    private static void flattenTree(LinkedList list, Folder folder, long l) {
        list.add(folder);
        folder.mDisplayName = folder.mDisplayName;
        folder.mDepth = l;
        // The recursion sits in the loop's update clause, which flattens each child at l + 1, so a
        // root's grandchild gets depth 2 and lands right after its own parent.
        for (Iterator iterator = folder.child.iterator(); iterator.hasNext(); flattenTree(list, (Folder) iterator.next(), l + 1L));
    }

    // Links the account's folders to their parents and returns them flattened in tree order
    public static Folder[] getFolderTree(Activity activity1, long l, int ai[]) {
        LinkedHashMap linkedhashmap;
        Folder folder;
        for (Iterator iterator = (linkedhashmap = loadFolders(activity1, l, ai)).values().iterator(); iterator.hasNext();) {
            Folder folder1 = (Folder) iterator.next();
            long l1 = folder1.mParentId;
            // A parent id of -1 means no parent. A folder whose parent the queries did not return
            // joins no child list, so it becomes a root below.
            if (l1 != -1L) {
                Folder folder2 = (Folder) linkedhashmap.get(l1);
                if (folder2 != null) {
                    folder2.child.add(folder1);
                }
            }
        }

        LinkedList linkedlist = new LinkedList();
        Iterator iterator1 = linkedhashmap.values().iterator();
        do {
            if (!iterator1.hasNext()) {
                break;
            }
            folder = (Folder) iterator1.next();
            // Roots are folders whose parent id is not a map key, visited in map order, so both
            // top-level order and each child list follow the query order.
            if(!linkedhashmap.containsKey(folder.mParentId))
            	flattenTree(linkedlist, folder, 0L);
        } while (true);
        return (Folder[])linkedlist.toArray(new Folder[linkedlist.size()]);
    }

    /**
     * l is the account id and ai lists type values to leave out; the map goes from folder id to
     * Folder in read order.
     */
    private static LinkedHashMap loadFolders(Activity activity, long l, int ai[]) {
        LinkedHashMap linkedhashmap = new LinkedHashMap();
        String as[] = {"System", "User"};
        String as1[] = {"_id", "displayName", "parentKey", "type", "messageCount"};
        StringBuilder stringbuilder = new StringBuilder();
        for (int i = 0; i < ai.length; i++) {
            // Each excluded type adds one clause: ai = {3, 4} appends " AND type!=3 AND type!=4".
            stringbuilder.append(" AND ").append("type").append("!=").append(ai[i]);
        }
        
        // The selection ends on the bare column name type, which each query completes; for account
        // 7 with no exclusions, the first query reads accountKey=7 AND flagVisible=1 AND type!=1.
        String selection = new StringBuilder().append("accountKey").append("=").append(l).append(" AND ").append("flagVisible").append("=1").append(stringbuilder)
        		.append(" AND ").append("type").toString();

        String sortorder;
        int k;
        String as2[];
        Cursor cursor;
        int j = as.length;
        
        for (k = 0; k < j; k++) {
        	String s = as[k];
        	
        	// The first pass takes every type but 1, sorted by type. The second takes type 1
        	// sorted by localized name, so its rows follow all the others in the map.
        	if(s.equals("System")) {
        		// These names replace the stored ones by type index, so every type returned by
        		// this pass must be a valid index into the array.
        		as2 = activity.getResources().getStringArray(2131558421);
        		sortorder = "type ASC";
        		cursor = activity.getContentResolver().query(Mailbox.CONTENT_URI, as1, selection + "!=1", null, sortorder);
        	} else {
        		as2 = null;
        		sortorder = "displayName COLLATE LOCALIZED ASC";
        		cursor = activity.getContentResolver().query(Mailbox.CONTENT_URI, as1, selection + "=1", null, sortorder);
        	}
        	
    		// A null cursor just skips that pass, and finally closes the cursor even if reading a
    		// row throws.
    		if(cursor != null) {
            try {
	            while (cursor.moveToNext()) {
	                Folder folder = new Folder(cursor.getLong(cursor.getColumnIndex(as1[0])), 
	                		cursor.getString(cursor.getColumnIndex(as1[1])), 
	                		cursor.getLong(cursor.getColumnIndex(as1[2])), 
	                		cursor.getInt(cursor.getColumnIndex(as1[3])), 
	                		-1L);
	                folder.setMessageCount(cursor.getInt(cursor.getColumnIndex(as1[4])));
	                if (as2 != null) {
	                    folder.mDisplayName = as2[folder.mType];
	                }
	                // A repeated id replaces the earlier Folder but keeps its first position in
	                // the map.
	                linkedhashmap.put(folder.mId, folder);
	            }
            } finally {
              cursor.close();
            }
            }
        }

        return linkedhashmap;
    }

    /** 
     * A folder of an account, with its children and its state in the folder tree list.
     */
    public static class Folder implements Serializable{
    	public long		mId;
    	public String   mDisplayName;
    	public long		mParentId;
    	public int		mType;
    	public long		mDepth;
    	
    	public LinkedList child = new LinkedList();
    	
    	private boolean mIsExpanded;
    	/**
    	 * Not derived from child: getFolderTree leaves it false, yet the adapter's bold name and
    	 * expand arrow depend on it.
    	 */
    	private boolean mHasChildren;
    	private boolean mIsChecked = false;
    	private int mMessageCount;

    	public Folder(long id, String displayName, long parentId, int type, long depth) {
    		mId = id;
    		mDisplayName = displayName;
    		mParentId = parentId;
    		mType = type;
    		mDepth = depth;
    	}
    	
    	public Folder(long id, String displayName, long parentId, int type, long depth, boolean haschilrden, boolean isexpand, boolean ischeck) {
    		mId = id;
    		mDisplayName = displayName;
    		mParentId = parentId;
    		mType = type;
    		mDepth = depth;
    		
    		mHasChildren = haschilrden;
    		mIsExpanded = isexpand;
    		mIsChecked = ischeck;
    	}
    	
    	public void setExpanded(boolean expanded) {
    		mIsExpanded = expanded;
    	}
    	
    	public void setHasChildren(boolean hasChildren) {
    		mHasChildren = hasChildren;
    	}
    	
    	public long getDepth() {
    		return mDepth;
    	}
    	
    	public long getParentId() {
    		return mParentId;
    	}
    	
    	public boolean hasChildren() {
    		return mHasChildren;
    	}
    	
    	public String getDisplayName() {
    		return mDisplayName;
    	}

    	public long getId() {
    		return mId;
    	}

    	public boolean isChecked() {
    		return mIsChecked;
    	}
    	
    	public boolean isExpanded() {
    		return mIsExpanded;
    	}

    	public int getMessageCount() {
    		return mMessageCount;
    	}

    	public void setMessageCount(int count) {
    		mMessageCount = count;
    	}

    	public void setChecked(boolean ischecked) {
    		mIsChecked = ischecked;
    	}

    }

}
