/*
 * Builds, off the main thread, the flat list of folder rows for a mailbox screen. buildMailboxList
 * walks a folder tree, and in select mode it marks synced mailboxes as checked. Otherwise it adds
 * a header, records each folder's tree position in originalOrder, and calls appendMailboxEntries,
 * which ranks the ids in sortKeys and places them with their own header at the front. Every start
 * of the loader cancels any running load and builds the list again.
 */
package com.android.email.activity;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class MailboxesLoader extends AsyncTaskLoader {
    /**
     * Maps a mailbox id to a caller-supplied sort key; null yields no sorted entries.
     */
    private HashMap sortKeys;
    /**
     * Maps a mailbox id to its position in the folder tree. buildMailboxList fills it outside
     * select mode, and getSortedMailboxIds reads it in place of sortKeys.
     */
    private HashMap originalOrder;
    private boolean selectMode;
    private final Activity mActivity;
    private final long mAccountId;

    public MailboxesLoader(Activity activity, long accountId, boolean mode, HashMap sKeys) {
        super(activity);
        this.originalOrder = new HashMap();
        this.selectMode = false;
        this.mActivity = activity;
        this.mAccountId = accountId;
        this.selectMode = mode;
        this.sortKeys = sKeys;
    }

    /**
     * Must run after buildMailboxList has filled originalOrder, because the ranking reads it.
     */
    private void appendMailboxEntries(Context context, ArrayList mailboxList, FolderOperationUtilities.Folder[] folderList) {
        long folderId;
        ArrayList sortedIds = new ArrayList();
        sortedIds.clear();
        sortedIds.addAll(this.getSortedMailboxIds(false));
        String[] folderNames = context.getResources().getStringArray(2131558421);
        // With no sorted ids, an extra header with id -5 is still added, just below the -4 header
        // added at the end.
        if(sortedIds.isEmpty()) {
            mailboxList.add(0, this.createHeaderFolder(-5, context.getResources().getString(2131165859)));
        }

        Iterator iterator = sortedIds.iterator();
        while(true) {
            if(iterator.hasNext() == false) {
                break;
            }
            Long pos = (Long) iterator.next();
            folderId = -1;
            FolderOperationUtilities.Folder[] folders = folderList;
            int count = folders.length;
            int index = 0;
            while (index < count) {
                FolderOperationUtilities.Folder folder = folders[index];
                // An id is listed only if it appears in the tree at depth zero or more; any other
                // id is dropped.
                if(folder.mDepth >= 0 && folder.mId == pos.longValue()) {
                    folderId = folder.mId;
                    break;
                }
                index++;
            }

            if(folderId != -1) {
                int type = Mailbox.getMailboxType(context, pos);
                String displayName = Mailbox.getDisplayName(context, pos);
                // Types 0 and 3 to 7 take their label from the string array indexed by type
                // instead of the stored name.
                if (this.isSpecialMailboxType(type)) {
                    displayName = folderNames[type];
                }
                // Inserting at index 0 reverses the descending order. Keys A=2, B=0, C=1 arrive as
                // A, C, B and end up as B, C, A, ahead of the -3 header and the tree rows.
                mailboxList.add(0, new FolderOperationUtilities.Folder(pos.longValue(), displayName, -1, type, 0, false, false, false));
            }
        }
        // Added last at index 0, so this header always heads the list.
        mailboxList.add(0, this.createHeaderFolder(-4, context.getResources().getString(2131165775)));
    }

    // Returns mailbox ids ordered by descending sort key; a clashing key is moved up to the next free key.
    private ArrayList getSortedMailboxIds(boolean isOriginal) {
        ArrayList ret = new ArrayList();
        ret.clear();
        if(this.sortKeys != null) {
            TreeMap ascendingMap = new TreeMap();
            Set keys = this.sortKeys.keySet();
            for (Object key : keys) {
                long id = (Long)key;
                long sortKey = -1;
                // The key comes from originalOrder when one exists and isOriginal is false;
                // otherwise it comes from sortKeys. On a clash, HashMap iteration order decides
                // which id gets moved up.
                if (isOriginal || this.originalOrder.get(id) == null) {
                    Long value = (Long) this.sortKeys.get(id);
                    sortKey = value;
                } else {
                    Long value = (Long) this.originalOrder.get(id);
                    sortKey = value;
                }
                // With keys 1 and 2 taken, another id keyed 1 steps to 2 and then lands on 3.
                if (ascendingMap.containsKey(sortKey)) {
                    while (ascendingMap.containsKey(sortKey)) {
                        sortKey++;
                    }
                    ascendingMap.put(sortKey, id);
                } else {
                    ascendingMap.put(sortKey, id);
                }
            }
            ret.addAll(ascendingMap.descendingMap().values());
        }
        return ret;
    }

    private boolean isSpecialMailboxType(int type) {
        boolean isSpecial = false;
        if(type == 0 || type == 3 ||type == 4 || type == 5 || type == 6 || type == 7) {
            isSpecial = true;
        }
        return isSpecial;
    }

    private FolderOperationUtilities.Folder createHeaderFolder(long id, String name) {
        return new FolderOperationUtilities.Folder(id, name, -1, -3, 0, false, false, false);
    }

    public ArrayList buildMailboxList() {
        HashSet checkedListId = new HashSet();

        if(this.selectMode) {
            long[] mailboxIds = Mailbox.getSyncedMailboxIds(this.mActivity, this.mAccountId);
            long[] ids = mailboxIds;
            int count = ids.length;
            int i = 0;
            while(i < count) {
                checkedListId.add(Long.valueOf(ids[i]));
                ++i;
            }
        }

        // Select mode passes types 3 and 4 to getFolderTree; otherwise type 5 is passed as well.
        int[] mailboxTypeList = this.selectMode ? new int[] {3, 4} : new int[] {3, 4, 5};
        FolderOperationUtilities.Folder[] folderList = FolderOperationUtilities.getFolderTree(this.mActivity, this.mAccountId, mailboxTypeList);

        ArrayList mailboxList = new ArrayList();
        mailboxList.clear();
        if(!this.selectMode) {
            mailboxList.add(this.createHeaderFolder(-3, this.mActivity.getResources().getString(2131165774)));
        }

        long mailboxSortKey = 0;
        FolderOperationUtilities.Folder[] folders = folderList;
        int folderCount = folders.length;
        for (int i1 = 0; i1 < folderCount; i1++) {
            FolderOperationUtilities.Folder folder = folders[i1];
            // Skips folders whose mailbox no longer restores and those with negative depth.
            if ((Mailbox.restoreMailboxWithId(this.mActivity, folder.mId) != null) && (folder.mDepth >= 0)) {
                if (!this.selectMode) {
                    Long key = Long.valueOf(folder.mId);
                    Long sortKey = Long.valueOf(mailboxSortKey);
                    // Keys count 0, 1, 2 over kept folders only, so skipped folders leave no gap.
                    this.originalOrder.put(key, sortKey);
                    mailboxSortKey++;
                }

                boolean hasChild = folder.child.size() > 0;
                boolean isChecked = false;
                if (this.selectMode && checkedListId.contains(folder.mId)) {
                    isChecked = true;
                }
                // Copies the tree row into a new Folder, with hasChild computed from its children
                // and the checked flag set.
                mailboxList.add(new FolderOperationUtilities.Folder(folder.mId, folder.mDisplayName, folder.mParentId, folder.mType, folder.mDepth, hasChild, false, isChecked));
            }
        }

        if(!this.selectMode) {
            this.appendMailboxEntries(this.mActivity, mailboxList, folderList);
        }
        return mailboxList;
    }
    @Override
    public Object loadInBackground() {
        return this.buildMailboxList();
    }

    /**
     * stopLoading leads to onStopLoading, which cancels the load.
     */
    @Override
    protected void onReset() {
        stopLoading();
    }

    /**
     * No result is cached: each start cancels any load in flight and forces a fresh build.
     */
    @Override
    protected void onStartLoading() {
        this.cancelLoad();
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }
}
