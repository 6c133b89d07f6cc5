/*
 * Shows an account's folders as a tree with sync checkboxes and writes checkbox changes to the
 * mailbox provider. onCreate reads the account id from the arguments and starts the folder loader.
 * onCreateView binds an adapter over the two shared lists, which the loader callbacks fill. The
 * adapter queues each checkbox change in pendingChanges and calls saveSyncSettings, which sends
 * the queue as one batch of updates from a background task; onDestroy flushes once more. The
 * visible tree and the title survive recreation through the saved bundle.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.email.R;
import com.android.email.activity.UiUtilities;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MailboxesToSyncFragment extends Fragment {
    /**
     * allFolders holds every folder of the last load, while folderTree holds only the rows of the
     * visible tree.
     */
    final ArrayList allFolders = new ArrayList();
    final ArrayList folderTree = new ArrayList();
    boolean mDestroyed;
    MailboxesToSyncFragment$FolderTreeForSyncAdapter folderAdapter;
    /**
     * Maps folder id to the checkbox's new state. A second change to the same folder before a save
     * replaces the first.
     */
    final HashMap<Long, Boolean> pendingChanges = new HashMap();
    public Activity activity;
    long mAccountId = -1L;
    /**
     * Id of the folder whose settings screen was opened, or -1. The loader callbacks use it to
     * refresh that folder's checked state.
     */
    long pendingMailboxId = -1L;

    /**
     * Adds to the tree rather than replacing it. A non-empty tree then makes the loader callbacks
     * prune and merge instead of reseeding.
     */
    private void restoreFolderList(Bundle savedInstanceState) {
        ArrayList folders = (ArrayList)savedInstanceState.getSerializable("MailboxesToSyncFragment.folderList");
        if(folders != null) {
            this.folderTree.addAll(folders);
        }

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        if(Logging.LOGS) {
            EmailLog.d("AsusEmail", "MailboxesToSyncFragment onActivityCreated");
        }

        super.onActivityCreated(savedInstanceState);
        // A restored tree is non-empty, so later loader results are merged into it rather than
        // replacing it with top-level folders.
        if(savedInstanceState != null) {
            this.getActivity().setTitle(savedInstanceState.getString("MailboxesToSyncFragment.title"));
            this.restoreFolderList(savedInstanceState);
            if(this.folderAdapter != null) {
                this.folderAdapter.notifyDataSetChanged();
            }
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        if(Logging.LOGS) {
            EmailLog.d("AsusEmail", "MailboxesToSyncFragment onCreate");
        }

        super.onCreate(savedInstanceState);
        this.activity = this.getActivity();
        // With no account argument, mAccountId stays -1.
        Account account = (Account)this.getArguments().getParcelable("account");
        if(account != null) {
            this.mAccountId = account.mId;
        }

        // Loader id 1 with this fragment's callbacks. If a loader with that id already exists,
        // initLoader reuses it and delivers its last result instead of creating a new one.
        this.getLoaderManager().initLoader(1, (Bundle)null, new MailboxesToSyncFragment$MailboxesLoaderCallbacks(this));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Logging.LOGS) {
            EmailLog.d("AsusEmail", "MailboxesToSyncFragment onCreateView");
        }

        View rootView = inflater.inflate(2130968666, container, false);
        ListView listView = (ListView) UiUtilities.getView(rootView, R.id.folder_list);
        // The adapter shares the fragment's own lists, so merges made by the loader callbacks
        // appear once notifyDataSetChanged is called.
        this.folderAdapter = new MailboxesToSyncFragment$FolderTreeForSyncAdapter(this, this.allFolders, this.folderTree, inflater);
        listView.setAdapter(this.folderAdapter);
        return rootView;
    }

    final void saveSyncSettings() {
        EmailLog.i("AsusEmail", "Saving Mailbox Settings");
        final Activity activity = this.activity;
        // Copied and cleared before the batch is applied, so each queued change is sent once,
        // whether or not the batch succeeds.
        final HashMap<Long, Boolean> changes = new HashMap<Long, Boolean>(this.pendingChanges);
        this.pendingChanges.clear();
        (new EmailAsyncTask<Void, Void, Void>((EmailAsyncTask.Tracker)null) {
            @Override
            protected void onSuccess(Void result) {}

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList cpoList = new ArrayList();
                Iterator iterator = changes.keySet().iterator();

                while(iterator.hasNext()) {
                    long folderId = ((Long)iterator.next()).longValue();
                    boolean value = ((Boolean)changes.get(Long.valueOf(folderId))).booleanValue();
                    // Checked stores -5 and unchecked stores -1, the same values the mailbox
                    // settings screen writes.
                    int syncInterval = value?-5:-1;
                    ContentProviderOperation op = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Mailbox.CONTENT_URI, folderId)).withValue("syncInterval", Integer.valueOf(syncInterval)).build();
                    cpoList.add(op);
                }

                try {
                    // All updates go in one batch. An empty change map produces an empty batch.
                    activity.getContentResolver().applyBatch("com.teltario.email.provider", cpoList);
                } catch (RemoteException | OperationApplicationException e) {
                    // Failures are ignored
                }

                EmailLog.i("AsusEmail", "Folder-sync settings saved to: " + Mailbox.CONTENT_URI);
                return null;
            }
        }).executeParallel(new Void[0]);
    }

    public void onDestroy() {
        // mDestroyed is set first so that late loader results are dropped. The save then flushes
        // any changes still queued.
        this.mDestroyed = true;
        this.saveSyncSettings();
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        Utility.setActivityResumed(false);
    }

    public void onResume() {
        super.onResume();
        // Pairs with onPause, which sets the same flag to false.
        Utility.setActivityResumed(true);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("MailboxesToSyncFragment.title", (String)this.getActivity().getTitle());
        // Saves the visible tree, which restoreFolderList adds back on recreation. Writing it
        // requires its Folder entries to be serializable.
        outState.putSerializable("MailboxesToSyncFragment.folderList", this.folderTree);
    }

    public void onStart() {
        if(Logging.LOGS) {
            EmailLog.d("AsusEmail", "MailboxesToSyncFragment onStart");
        }

        super.onStart();
    }
}
