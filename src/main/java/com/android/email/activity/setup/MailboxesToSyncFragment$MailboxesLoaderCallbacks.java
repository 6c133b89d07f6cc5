/*
 * Creates the loader for the current account's folders and merges each result into the fragment's
 * shared folder lists, then asks the adapter to redraw. On the first result the visible tree is
 * seeded with the collapsed top-level folders. On later results, tree entries whose folders have
 * vanished are dropped together with their deeper rows. The folder whose settings screen was
 * opened has its checked state refreshed, and each remaining entry's has-children flag is updated.
 * Results that arrive after the fragment is destroyed are ignored.
 */
package com.android.email.activity.setup;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.android.email.activity.FolderOperationUtilities;
import com.android.email.activity.FolderOperationUtilities.Folder;
import com.android.email.activity.MailboxesLoader;
import com.android.email.utils.EmailLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * {@link Loader} callbacks to load the folder list and update the folder tree.
 */
class MailboxesToSyncFragment$MailboxesLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<FolderOperationUtilities.Folder>> {
    final MailboxesToSyncFragment fragment;

    MailboxesToSyncFragment$MailboxesLoaderCallbacks(MailboxesToSyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<ArrayList<FolderOperationUtilities.Folder>> onCreateLoader(int id, Bundle args) {
        // Loads folders for fragment.mAccountId, which stays -1 if the fragment had no account
        // argument.
        return new MailboxesLoader(fragment.activity, fragment.mAccountId, true, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FolderOperationUtilities.Folder>> loader, ArrayList<FolderOperationUtilities.Folder> data) {
        applyLoadedFolders(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<FolderOperationUtilities.Folder>> loader) {
        // Only redraws; both lists are left as they are.
        fragment.folderAdapter.notifyDataSetChanged();
    }

    public void applyLoadedFolders(Loader<ArrayList<FolderOperationUtilities.Folder>> loader, ArrayList<FolderOperationUtilities.Folder> data) {
        // The fragment sets mDestroyed in onDestroy, so results arriving afterwards leave the
        // lists untouched.
        if(!fragment.mDestroyed) {
            fragment.allFolders.clear();
            fragment.allFolders.addAll(data);
            // An empty tree, as on a first load without saved state, is seeded from the loaded
            // folders. A parent id of -1 marks a top-level folder.
            if(fragment.folderTree.isEmpty()) {
                Iterator iterator = fragment.allFolders.iterator();

                // Start the tree with the top-level folders only
                while(iterator.hasNext()) {
                    Folder folder = (Folder)iterator.next();
                    if(folder.mParentId == -1L) {
                        folder.setExpanded(false);
                        fragment.folderTree.add(folder);
                    }
                }
            } else {
                // Tree entries may be Folder objects from an earlier load or from the saved
                // bundle, so they are matched to the new data by id rather than by identity.
                ArrayList missingFolders = new ArrayList();
                Iterator fwIterator = fragment.folderTree.iterator();

                while(fwIterator.hasNext()) {
                    Folder folder = (Folder)fwIterator.next();
                    long exists = -1L;
                    Iterator allIterator = fragment.allFolders.iterator();

                    while(allIterator.hasNext()) {
                        Folder loadedFolder = (Folder)allIterator.next();
                        if(loadedFolder.mId == folder.mId) {
                            exists = loadedFolder.mId;
                            break;
                        }
                    }

                    if(exists == -1L) {
                        // Drop the missing folder together with the deeper folders listed after it
                        missingFolders.add(folder);
                        // Rows directly after a folder that have greater depth are taken as its
                        // subtree. Example: for rows at depths 0,1,2,1,0 with the first one
                        // missing, the next three are collected and the scan stops at the second
                        // depth-0 row.
                        int index = fragment.folderTree.indexOf(folder) + 1;

                        while(index < fragment.folderTree.size() && folder.getDepth() < ((Folder)fragment.folderTree.get(index)).getDepth()) {
                            missingFolders.add(fragment.folderTree.get(index));
                            ++index;
                        }
                    }
                }

                if(!missingFolders.isEmpty()) {
                    EmailLog.d("AsusEmail", "Missing some folders, might be removed");
                    fragment.folderTree.removeAll(missingFolders);
                }

                // pendingMailboxId is set when a folder's settings screen is opened. The tree copy
                // of that folder takes its checked state from the fresh data once, and the id is
                // then reset to -1.
                if(fragment.pendingMailboxId != -1L) {
                    boolean checked = false;
                    Iterator pendingIterator = fragment.allFolders.iterator();

                    while(pendingIterator.hasNext()) {
                        Folder loadedFolder = (Folder)pendingIterator.next();
                        if(loadedFolder.mId == fragment.pendingMailboxId) {
                            checked = loadedFolder.isChecked();
                            break;
                        }
                    }

                    pendingIterator = fragment.folderTree.iterator();

                    while(pendingIterator.hasNext()) {
                        Folder treeFolder = (Folder)pendingIterator.next();
                        if(treeFolder.mId == fragment.pendingMailboxId) {
                            treeFolder.setChecked(checked);
                            break;
                        }
                    }

                    fragment.pendingMailboxId = -1L;
                }

                // Has-children flags are copied from the fresh data, so a tree row whose
                // subfolders appeared or vanished reflects that after the redraw.
                Iterator refreshIterator = fragment.folderTree.iterator();

                while(refreshIterator.hasNext()) {
                    Folder treeFolder = (Folder)refreshIterator.next();
                    Iterator allIterator = fragment.allFolders.iterator();

                    while(allIterator.hasNext()) {
                        Folder loadedFolder = (Folder)allIterator.next();
                        if(loadedFolder.mId == treeFolder.mId) {
                            treeFolder.setHasChildren(loadedFolder.hasChildren());
                            break;
                        }
                    }
                }
            }

            fragment.folderAdapter.notifyDataSetChanged();
        }
    }
}
