/*
 * Drives the mailbox loader for the move screen. onCreateLoader refreshes the account's recent
 * folders and hands them to a MailboxesLoader. Each finished load is merged into the activity's
 * shared folders and folderList lists, and then the adapter is told to redraw. On the first load,
 * only root folders go into folderList. On later loads the visible list is kept: vanished folders
 * are dropped with their nested rows, and message counts are refreshed.
 */
package com.android.email.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.android.email.utils.EmailLog;

import java.util.ArrayList;

/*
* Loader callbacks for MoveMessageToActivity's MailboxesLoader
*/

class MoveMessageToActivity$MailboxesLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<FolderOperationUtilities.Folder>> {

    final MoveMessageToActivity activity;

    MoveMessageToActivity$MailboxesLoaderCallbacks(MoveMessageToActivity activity) {
        this.activity = activity;
    }

    public void updateFolders(Loader<ArrayList<FolderOperationUtilities.Folder>> loader,
            ArrayList<FolderOperationUtilities.Folder> folders) {
        // Results that arrive after the activity is destroyed are ignored, so no list or adapter
        // is touched.
        if (activity.activity.isDestroyed()) {
            return;
        }

        // folders always becomes a copy of the newest load, while folderList, the rows on screen,
        // is either seeded or reconciled below.
        activity.folders.clear();
        activity.folders.addAll(folders);
        // folderList is empty on a first launch; it is non-empty when onCreate restored it from
        // saved state. In that case the rows the user had expanded are kept rather than rebuilt.
        if (activity.folderList.isEmpty()) {
            for (FolderOperationUtilities.Folder f : activity.folders) {
                if (f.mParentId == -1) {
                    f.setExpanded(false);
                    activity.folderList.add(f);
                }
            }
        } else {
            ArrayList<FolderOperationUtilities.Folder> missingFolders = new ArrayList<>();
            // Stays 0 when folderList has no recent-folders header row, so every row after the
            // first is then updated.
            int recentHeaderIndex = 0;

            for (FolderOperationUtilities.Folder folderA : activity.folderList) {
                // -3 is the id of the recent folders header
                if (folderA.mId == -3L) {
                    recentHeaderIndex = activity.folderList.indexOf(folderA);
                }
                long newId = -1;
                for (FolderOperationUtilities.Folder folderB : activity.folders) {
                    if (folderB.mId == folderA.mId) {
                        newId = folderB.mId;
                        break;
                    }
                }
                // A visible folder that is absent from the new load is marked, together with the
                // run of deeper rows right after it, which are its expanded children. The scan
                // stops at the first row of the same or shallower depth. For example, with depths
                // 0,1,2,0 and the first folder gone, rows one to three are marked.
                if (newId == -1) {
                    missingFolders.add(folderA);
                    int position = activity.folderList.indexOf(folderA);
                    for (int level = position + 1; level < activity.folderList.size();
                            level++) {
                        if (folderA.getDepth() <
                                activity.folderList.get(level).getDepth()) {
                            missingFolders.add(activity.folderList.get(level));
                        } else {
                            break;
                        }
                    }
                }
            }

            // Removal waits until after the loop, because removing from folderList while iterating
            // it would throw ConcurrentModificationException.
            if (!missingFolders.isEmpty()) {
                EmailLog.d(MoveMessageToActivity.LOG_TAG, "Missing some folders, might be removed");
                activity.folderList.removeAll(missingFolders);
            }

            // Only rows placed after the recent header get their message count copied from the
            // folder with the same id in the new load. The header's index in folderList also
            // bounds the positions searched in folders.
            for (FolderOperationUtilities.Folder targetFolder : activity.folderList) {
                if (activity.folderList.indexOf(targetFolder) > recentHeaderIndex) {
                    for (FolderOperationUtilities.Folder sourceFolder : activity.folders) {
                        if (activity.folders.indexOf(sourceFolder) > recentHeaderIndex) {
                            if (sourceFolder.mId == targetFolder.mId) {
                                targetFolder.setMessageCount(sourceFolder.getMessageCount());
                                break;
                            }
                        }
                    }
                }
            }
        }
        activity.folderAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<ArrayList<FolderOperationUtilities.Folder>> onCreateLoader(int id,
            Bundle args) {
        // Create the list loader
        activity.loadRecentFolders(activity.mAccountId);
        // loadRecentFolders runs first so that recentFolderMap holds this account's entry for the
        // loader. mAccountId must already have been set by the message checker callback.
        return new MailboxesLoader(activity.activity, activity.mAccountId, false,
                activity.recentFolderMap.get(activity.mAccountId));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FolderOperationUtilities.Folder>> loader,
            ArrayList<FolderOperationUtilities.Folder> folders) {
        updateFolders(loader, folders);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<FolderOperationUtilities.Folder>> loader) {
        // Only redraws; folders and folderList keep their contents.
        activity.folderAdapter.notifyDataSetChanged();
    }
}
