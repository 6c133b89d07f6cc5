package com.android.email.activity;

import android.app.ListFragment;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.android.emailcommon.provider.Mailbox;

/**
 * The folders of an account, in the drawer. Tapping a folder opens its messages; tapping a
 * folder with subfolders while it is the shown one opens the subfolders (a nested list), and
 * back returns to the parent level.
 */
public class MailboxListFragment extends ListFragment {
    private static final String ARG_ACCOUNT_ID = "accountId";
    private static final String ARG_MAILBOX_ID = "mailboxId";
    private static final String ARG_SELECTABLE = "selectable";
    private static final String ARG_UNREAD_ONLY = "unreadOnly";
    private static final String STATE_PARENT_ID = "parentMailboxId";

    private MailboxListFragment$Callback mCallback;
    private MailboxFragmentAdapter mAdapter;
    private long mParentMailboxId = -1;
    private FolderOperationUtilities.Folder[] mTree = new FolderOperationUtilities.Folder[0];
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadFolders();
        }
    };

    /**
     * @param selectable whether tapping a folder opens it
     * @param unreadOnly whether the rows count unread messages only
     */
    public static MailboxListFragment newInstance(long accountId, long mailboxId,
            boolean selectable, boolean unreadOnly) {
        MailboxListFragment f = new MailboxListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        args.putLong(ARG_MAILBOX_ID, mailboxId);
        args.putBoolean(ARG_SELECTABLE, selectable);
        args.putBoolean(ARG_UNREAD_ONLY, unreadOnly);
        f.setArguments(args);
        return f;
    }

    public void setCallback(MailboxListFragment$Callback callback) {
        mCallback = callback;
    }

    public long getAccountId() {
        return getArguments().getLong(ARG_ACCOUNT_ID);
    }

    public boolean isFolderSelectable() {
        return getArguments().getBoolean(ARG_SELECTABLE);
    }

    public boolean isUnreadOnly() {
        return getArguments().getBoolean(ARG_UNREAD_ONLY);
    }

    public long getSelectedMailboxId() {
        return mAdapter != null ? mAdapter.mSelectedMailboxId
                : getArguments().getLong(ARG_MAILBOX_ID);
    }

    public void setSelectedMailboxId(long mailboxId) {
        getArguments().putLong(ARG_MAILBOX_ID, mailboxId);
        if (mAdapter != null) {
            mAdapter.mSelectedMailboxId = mailboxId;
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Showing subfolders rather than the account's top level. */
    public boolean isNested() {
        return mParentMailboxId != -1;
    }

    /** Goes up one level of subfolders; false at the top level. */
    public boolean popMailboxList() {
        if (!isNested()) {
            return false;
        }
        long parent = -1;
        for (FolderOperationUtilities.Folder folder : mTree) {
            if (folder.mId == mParentMailboxId) {
                parent = folder.mParentId;
            }
        }
        mParentMailboxId = parent;
        mAdapter.setFolders(mTree, mParentMailboxId);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mParentMailboxId = savedInstanceState.getLong(STATE_PARENT_ID, -1);
        }
        mAdapter = new MailboxFragmentAdapter(getActivity(), isFolderSelectable(), isUnreadOnly());
        mAdapter.mSelectedMailboxId = getArguments().getLong(ARG_MAILBOX_ID);
        setListAdapter(mAdapter);
        UiUtilities.installFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(Mailbox.CONTENT_URI, true,
                mObserver);
        loadFolders();
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        UiUtilities.uninstallFragment(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_PARENT_ID, mParentMailboxId);
    }

    private void loadFolders() {
        if (getActivity() == null) {
            return;
        }
        mTree = FolderOperationUtilities.getFolderTree(getActivity(), getAccountId(), new int[0]);
        mAdapter.setFolders(mTree, mParentMailboxId);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FolderOperationUtilities.Folder folder = mAdapter.getItem(position);
        if (folder.hasChildren() && folder.mId == mAdapter.mSelectedMailboxId) {
            mParentMailboxId = folder.mId;
            mAdapter.setFolders(mTree, mParentMailboxId);
        } else if (isFolderSelectable() && mCallback != null) {
            setSelectedMailboxId(folder.mId);
            mCallback.onMailboxSelected(getAccountId(), folder.mId);
        }
    }
}
