package com.android.email.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.email.R;

import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;

/**
 * The rows of the mailbox list: the folders of one level of an account's folder tree, each with
 * its name and its unread (or whole) message count, the selected one highlighted.
 */
public class MailboxFragmentAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<FolderOperationUtilities.Folder> mFolders =
            new ArrayList<FolderOperationUtilities.Folder>();
    private final boolean mSelectable;
    private final boolean mUnreadOnly;
    long mSelectedMailboxId = -1;

    public MailboxFragmentAdapter(Context context, boolean selectable, boolean unreadOnly) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mSelectable = selectable;
        mUnreadOnly = unreadOnly;
    }

    /** Shows the folders of the tree whose parent is parentId (-1: the top level). */
    public void setFolders(FolderOperationUtilities.Folder[] tree, long parentId) {
        mFolders.clear();
        for (FolderOperationUtilities.Folder folder : tree) {
            if (folder.mParentId == parentId
                    || (parentId == -1 && folder.mDepth == 0)) {
                folder.setHasChildren(!folder.child.isEmpty());
                mFolders.add(folder);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFolders.size();
    }

    @Override
    public FolderOperationUtilities.Folder getItem(int position) {
        return mFolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mFolders.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MailboxListItem item = (MailboxListItem) (convertView != null ? convertView
                : mInflater.inflate(R.layout.mailbox_list_item, parent, false));
        final FolderOperationUtilities.Folder folder = getItem(position);
        final Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, folder.mId);
        final int count = mailbox == null ? 0
                : (mUnreadOnly || folder.mType == Mailbox.TYPE_INBOX ? mailbox.mUnreadCount
                        : mailbox.mMessageCount);
        item.adapter = this;
        item.selectable = mSelectable;
        item.itemType = folder.mType;
        item.mAccountId = mailbox == null ? -1 : mailbox.mAccountKey;
        item.selectedMailboxId = mSelectedMailboxId;
        ((TextView) item.findViewById(R.id.mailbox_name)).setText(folder.mDisplayName
                + (folder.hasChildren() ? " \u203a" : ""));
        ((TextView) item.findViewById(R.id.mailbox_count)).setText(count > 0
                ? String.valueOf(count) : "");
        if (folder.mId == mSelectedMailboxId) {
            item.setHighlightBackground();
        } else {
            item.setDefaultBackground();
        }
        return item;
    }
}
