package com.android.email.activity;

import android.content.Intent;
import android.view.LayoutInflater;

import com.android.email.R;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;

/**
 * Folder tree adapter that returns the selected folder to the caller as the move target.
 */

public class MoveMessageToActivity$FolderTreeForMoveAdapter extends FolderTreeViewAdapter
{
    /**
     * Owning activity; its mailboxId, messageIds and fromList are echoed back in the result.
     */
    final MoveMessageToActivity activity;

    public MoveMessageToActivity$FolderTreeForMoveAdapter(MoveMessageToActivity moveMessageToActivity, ArrayList folders, ArrayList folderList, LayoutInflater layoutinflater)
    {
        super(folders, folderList, layoutinflater, false);
        activity = moveMessageToActivity;
    }

    /**
     * This screen shows no check boxes, so selecting and checking folders do nothing.
     */
    @Override
    public void onFolderSelected(long mailboxId)
    {
    }

    /**
     * Picking the mailbox the messages are already in, or one that no longer exists, ends with
     * result 0 (RESULT_CANCELED) and no data. Only a missing mailbox shows a toast.
     */
    @Override
    public void onFolderOpened(long mailboxId)
    {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(activity.activity, mailboxId);
        if(mailbox != null && mailboxId != activity.mailboxId)
        {
            // Mailboxes of these special types are not remembered as recent folders
            if(mailbox.mType != 5 && mailbox.mType != 0 && mailbox.mType != 4 && mailbox.mType != 6 && mailbox.mType != 3)
                activity.saveRecentFolder(activity.mAccountId, mailboxId, MoveMessageToActivity.sClock.getTime());
            Intent intent = new Intent();
            intent.putExtra("mailbox_id", mailboxId);
            intent.putExtra("message_ids", activity.messageIds);
            intent.putExtra("is_from_list", activity.fromList);
            // -1 is RESULT_OK. The extras reuse the keys start() used, so the caller reads them
            // the same way.
            activity.setResult(-1, intent);
            activity.activity.finish();
        } else
        {
            if(mailbox == null)
                Utility.showToast(activity.activity, R.string.moveto_no_mailbox);
            activity.setResult(0, null);
            activity.activity.finish();
        }
    }

    @Override
    public void onCheckChanged(long mailboxId, boolean forceOpen)
    {
    }
}
