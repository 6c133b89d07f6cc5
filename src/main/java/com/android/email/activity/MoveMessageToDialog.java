/*
 * Builds a folder picker for moving messages and reports the user's choice back to the fragment
 * that opened it. The dialog reads the folder tree of the account that holds the first message,
 * leaving out drafts, outbox and the source folder. It fills two parallel lists: folders for the
 * callback and indented names for the dialog. A click reports the chosen folder's id with the
 * original message ids, then closes the dialog.
 */
package com.android.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.email.R;
import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;

/**
 * Asks which folder of their account messages go to, and tells the fragment that opened it.
 * The folder they are in, drafts and the outbox are not offered.
 */
public class MoveMessageToDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_MESSAGE_IDS = "messageIds";
    /**
     * Holds folders in the same order as the dialog's item names, so the clicked position indexes
     * it directly. It is cleared and refilled each time the dialog is created.
     */
    private final ArrayList<FolderOperationUtilities.Folder> mFolders =
            new ArrayList<FolderOperationUtilities.Folder>();

    /** @param callbackFragment a Fragment that implements MoveMessageToDialog$Callback */
    public static MoveMessageToDialog newInstance(long[] messageIds, Fragment callbackFragment) {
        MoveMessageToDialog dialog = new MoveMessageToDialog();
        Bundle args = new Bundle();
        args.putLongArray(ARG_MESSAGE_IDS, messageIds);
        dialog.setArguments(args);
        dialog.setTargetFragment(callbackFragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long[] messageIds = getArguments().getLongArray(ARG_MESSAGE_IDS);
        // Only the first id picks the source mailbox, so messageIds must hold at least one id.
        // When the lookup returns null, no folders are listed and the dialog shows only its title.
        final Mailbox source = Mailbox.getMailboxForMessageId(getActivity(), messageIds[0]);
        mFolders.clear();
        final ArrayList<String> names = new ArrayList<String>();
        if (source != null) {
            for (FolderOperationUtilities.Folder folder : FolderOperationUtilities.getFolderTree(
                    getActivity(), source.mAccountKey,
                    new int[] {Mailbox.TYPE_DRAFTS, Mailbox.TYPE_OUTBOX})) {
                if (folder.mId != source.mId) {
                    mFolders.add(folder);
                    StringBuilder name = new StringBuilder();
                    // Each depth level adds two spaces. A folder at depth 2 shows as four spaces
                    // followed by its name.
                    for (long i = 0; i < folder.mDepth; i++) {
                        name.append("  ");
                    }
                    names.add(name.append(folder.mDisplayName).toString());
                }
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.move_to_folder_action)
                .setItems(names.toArray(new String[names.size()]), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Fragment target = getTargetFragment();
        // If the target fragment is gone or does not implement the callback, the click only
        // dismisses the dialog.
        if (target instanceof MoveMessageToDialog$Callback) {
            ((MoveMessageToDialog$Callback) target).onMessagesMoved(mFolders.get(which).mId,
                    getArguments().getLongArray(ARG_MESSAGE_IDS));
        }
        // Dismissing while allowing state loss lets a click that arrives after the activity saved
        // its state still close the dialog.
        dismissAllowingStateLoss();
    }
}
