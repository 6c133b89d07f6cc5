package com.android.email.activity.setup;

import android.view.LayoutInflater;

import com.android.email.R;
import com.android.email.activity.FolderTreeViewAdapter;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;

/**
 * Row actions for MailboxesToSyncFragment. Both handlers look the mailbox up first and show a
 * toast instead if it no longer exists.
 */
public class MailboxesToSyncFragment$FolderTreeForSyncAdapter extends FolderTreeViewAdapter {
    final MailboxesToSyncFragment fragment;

    public MailboxesToSyncFragment$FolderTreeForSyncAdapter(MailboxesToSyncFragment fragment, ArrayList folderList, ArrayList folderTree, LayoutInflater layoutInflater){
        super(folderList, folderTree, layoutInflater, true);
        this.fragment = fragment;
    }

    // When in the account sync settings screen, only support tapping on synchronization
    // boxes and "more" command that opens the mailbox settings: with the boxes shown, a tap on
    // the folder's row comes here
    @Override
    public void onFolderSelected(long folderId) {
        Mailbox m = Mailbox.restoreMailboxWithId(fragment.activity, folderId);
        if(m == null) {
            EmailLog.d("AsusEmail", "Can\'t start MailboxSettings, missing folder!");
            Utility.showToast(fragment.activity, R.string.mailbox_not_exist_hint);
        } else {
            // Save any changes to mailbox sync settings
            fragment.pendingMailboxId = folderId;
            fragment.saveSyncSettings();
            
            // Launch mailbox settings editor
            MailboxSettings.launchForMailbox(fragment.activity, folderId);
        }
    }

    @Override
    public void onCheckChanged(long folderId, boolean newStatus) {
        Mailbox m = Mailbox.restoreMailboxWithId(fragment.activity, folderId);
        if(m == null) {
            EmailLog.d("AsusEmail", "Can\'t start MailboxSettings, missing folder!");
            Utility.showToast(fragment.activity, R.string.mailbox_not_exist_hint);
        } else {
            // The change is queued and saved at once. A second toggle of the same folder before
            // the save replaces the queued value.
            fragment.pendingChanges.put(folderId, newStatus);
            fragment.saveSyncSettings();
        }

    }

    // Opening the folder itself does nothing here
    @Override
    public void onFolderOpened(long folderId) {
    }

}
