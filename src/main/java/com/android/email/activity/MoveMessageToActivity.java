/*
 * Shows the folder tree of the messages' account so the user can pick a destination. It then
 * finishes with the chosen mailbox and the message ids as its result; it does not move anything
 * itself. onCreate reads the launch extras, restores saved state and starts the message-checker
 * loader. That loader's callback sets the account and source mailbox and starts the mailbox
 * loader, which fills folders and folderList, the lists the adapter shares. Recent move-to folders
 * are kept per account in SharedPreferences, as a set of mailbox ids under
 * "<account>_recent_move_to_list" and a time per mailbox under "<mailbox>_millis". recentFolderMap
 * mirrors them as account to mailbox-to-millis.
 */
package com.android.email.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.Clock;
import com.android.email.FolderProperties;
import com.android.email.R;
import com.android.email.activity.setup.ColorfulPreferenceActivity;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * "Move to folder" activity.  This activity shows a list of mailboxes.
 * Clicking on one returns it to the caller as the target of the move.
 */
public class MoveMessageToActivity extends ColorfulPreferenceActivity {
    static final String EXTRA_MAILBOX_ID = "mailbox_id";
    static final String EXTRA_MESSAGE_IDS = "message_ids";
    static final String EXTRA_FROM_LIST = "is_from_list";
    private static final String BUNDLE_LIST_FOLDERS = "MoveMessageToActivity.folderList";
    private static final String BUNDLE_LIST_RECENT_FOLDERS = "MoveMessageToActivity.recentFolderMap";
    private static final String RECENT_FOLDER_LIST_NAME = "AsusEmail.RecentFolder";
    static final String LOG_TAG = "AsusEmail";
    /**
     * Both loaders share one LoaderManager, so their ids must differ.
     */
    private static final int LOADER_ID_MESSAGE_CHECKER = 2;
    static final int LOADER_ID_MAILBOX_LOADER = 1;
    /**
     * Upper bound on the recent folders kept for each account.
     */
    private static final int MAX_SIZE_RECENT_FOLDERS = 5;
    /**
     * Request code passed to startActivityForResult, which the caller's onActivityResult matches
     * on.
     */
    static final int REQUEST_MOVE_MESSAGE_TO = 7;
    @VisibleForTesting
    static Clock sClock = Clock.INSTANCE;
    /**
     * Self reference that the helper classes use as both Context and Activity.
     */
    public Activity activity = this;
    /**
     * Every folder from the latest load, replaced in place on each load.
     */
    ArrayList<FolderOperationUtilities.Folder> folders = new ArrayList<>();
    /**
     * The rows the adapter shows: root folders plus whatever has been expanded. These rows survive
     * reloads and are saved across recreation.
     */
    ArrayList<FolderOperationUtilities.Folder> folderList = new ArrayList<>();
    /**
     * Account id mapped to a map of mailbox id to last-use time in millis.
     */
    HashMap<Long, HashMap<Long, Long>> recentFolderMap = new HashMap<>();
    long[] messageIds;
    long mAccountId;
    /**
     * Starts as the source mailbox from the extras; the checker callback then sets it to the
     * messages' own mailbox.
     */
    long mailboxId;
    MoveMessageToActivity$FolderTreeForMoveAdapter folderAdapter;
    /**
     * Echoed back unchanged in the result intent.
     */
    boolean fromList;

    /**
     * Starts MoveMessageToActivity for a result.
     * Displays "select mailbox" list.  The selected mailbox is returned to the caller's
     * onActivityResult.
     *
     * Note, this method does NOT perform the move operation, or know how to move;  That is handled
     * by the onActivityResult method.
     *
     * @param activity caller
     * @param mailboxId id of current mailbox
     * @param messageIds id's of message(s) to be moved
     * @param fromList Whether it's from message list
     */
    public static void start(Activity activity, long mailboxId, long[] messageIds,
            boolean fromList) {
        Intent i = new Intent();
        // Here EXTRA_MAILBOX_ID carries the source mailbox, while the result intent reuses the
        // same key for the chosen target.
        i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
        i.putExtra(EXTRA_MESSAGE_IDS, messageIds);
        i.putExtra(EXTRA_FROM_LIST, fromList);
        i.setClass(activity, MoveMessageToActivity.class);
        activity.startActivityForResult(i, REQUEST_MOVE_MESSAGE_TO);
    }

    /**
     * Rebuilds recentFolderMap's entry for accountId from SharedPreferences and prunes stored
     * times. If the account no longer exists, its list key and the listed mailboxes' millis keys
     * are removed, and recentFolderMap is left unchanged. Otherwise, listed mailboxes that no
     * longer exist lose their millis key, and the rest are ordered by time, keeping the newest
     * five. The id set itself is not rewritten in that branch.
     */
    final void loadRecentFolders(long accountId) {
        final SharedPreferences preferences = getSharedPreferences(
                RECENT_FOLDER_LIST_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final String key = Long.toString(accountId);
        Set<String> mailboxList = new HashSet<>();

        // Without this key the set stays empty, so an existing account then gets an empty map.
        if (preferences.contains(key + "_recent_move_to_list")) {
            mailboxList = preferences.getStringSet(key + "_recent_move_to_list", new HashSet<>());
        }

        if (Account.restoreAccountWithId(activity, accountId) == null) {
            for (String id : mailboxList) {
                if (preferences.contains(id + "_millis")) {
                    editor.remove(id + "_millis");
                }
            }
            editor.remove(key + "_recent_move_to_list");
            editor.apply();
            EmailLog.d(LOG_TAG, "Can't load recent folders, account is null!");
        } else {
            TreeMap<Long, Long> map = new TreeMap<>();
            for (String id : mailboxList) {
                final long mailboxId = Long.parseLong(id);

                if (Mailbox.restoreMailboxWithId(activity, mailboxId) == null) {
                    if (preferences.contains(id + "_millis")) {
                        editor.remove(id + "_millis");
                    }
                    EmailLog.d(LOG_TAG, "Incomplete recent folders, mailbox "
                            + "is null! (" + mailboxId + ")");
                } else {
                    // A listed mailbox with no stored time takes the current time, so it sorts as
                    // just used.
                    long millis = sClock.getTime();
                    if (preferences.contains(id + "_millis")) {
                        millis = preferences.getLong(id + "_millis", millis);
                    }

                    // Equal times would overwrite each other, so a later one is shifted to the next
                    // free millisecond. For example, two mailboxes at 1000 become keys 1000 and 1001.
                    while (map.containsKey(millis)) {
                        millis++;
                    }
                    map.put(millis, mailboxId);
                }
            }

            // pollFirstEntry removes the smallest key, which is the oldest time; with seven
            // entries, the two oldest lose their millis keys.
            while (map.size() > MAX_SIZE_RECENT_FOLDERS) {
                String mailboxId = Long.toString(map.pollFirstEntry().getValue());
                if (preferences.contains(mailboxId + "_millis")) {
                    editor.remove(mailboxId + "_millis");
                }
            }

            // Inverts the TreeMap to mailbox id to millis. If an id appeared twice, the earlier
            // time, met first in key order, is kept.
            HashMap<Long, Long> entries = new HashMap<>();
            for (long millis : map.keySet()) {
                final long id = map.get(millis);
                if (!entries.containsKey(id)) {
                    entries.put(id, millis);
                }
            }
            editor.apply();

            if (!entries.isEmpty()) {
                EmailLog.d(LOG_TAG, "Load recent folders:" +
                        entries.keySet().toString());
            }
            if (recentFolderMap.containsKey(accountId)) {
                recentFolderMap.remove(accountId);
                recentFolderMap.put(accountId, entries);
            } else {
                recentFolderMap.put(accountId, entries);
            }
        }
    }

    /**
     * Records mailboxId as used at millis for accountId, in both recentFolderMap and
     * SharedPreferences. It works on a copy of the account's map, which starts empty if the
     * account has no entry yet. The account's whole id set is written back.
     */
    final void saveRecentFolder(long accountId, long mailboxId, long millis) {
        SharedPreferences.Editor editor = getSharedPreferences(RECENT_FOLDER_LIST_NAME,
                Context.MODE_PRIVATE).edit();
        HashMap<Long, Long> oldRecentFolders = new HashMap<>();

        if (recentFolderMap.containsKey(accountId)) {
            oldRecentFolders.clear();
            oldRecentFolders.putAll(recentFolderMap.get(accountId));
        }

        // Below the limit, the mailbox is simply added or has its time updated.
        if (oldRecentFolders.size() < MAX_SIZE_RECENT_FOLDERS){
            if (oldRecentFolders.containsKey(mailboxId)) {
                oldRecentFolders.remove(mailboxId);
                oldRecentFolders.put(mailboxId, millis);
            } else {
                oldRecentFolders.put(mailboxId, millis);
            }
        } else {
            // At the limit, the entry with the smallest time is found. A newer millis then either
            // refreshes mailboxId if it is already listed or evicts that oldest entry. For
            // example, with five entries at 100 to 500 and a new mailbox at 600, the one at 100 is
            // replaced. A millis no newer than the oldest changes nothing.
            long replacedId = -1, oldestMillis = Long.MAX_VALUE;
            for (long id : oldRecentFolders.keySet()) {
                long millisValue = oldRecentFolders.get(id);
                if(millisValue < oldestMillis) {
                    oldestMillis = millisValue;
                    replacedId = id;
                }
            }

            if (millis > oldestMillis) {
                if (oldRecentFolders.containsKey(mailboxId)) {
                    oldRecentFolders.remove(mailboxId);
                    oldRecentFolders.put(mailboxId, millis);
                } else {
                    oldRecentFolders.remove(replacedId);
                    oldRecentFolders.put(mailboxId, millis);
                }
            }
        }

        if (recentFolderMap.containsKey(accountId)) {
            recentFolderMap.remove(accountId);
            recentFolderMap.put(accountId, oldRecentFolders);
        } else {
            recentFolderMap.put(accountId, oldRecentFolders);
        }

        String key = Long.toString(accountId);
        Set<String> mailboxList = new HashSet<>();
        // Only kept mailboxes get a millis key written. The id set written next decides which ids
        // loadRecentFolders will read times for.
        for( long id : oldRecentFolders.keySet()) {
            String mailboxId_string = Long.toString(id);
            mailboxList.add(mailboxId_string);
            long millis_new = oldRecentFolders.get(id);
            editor.putLong(mailboxId_string + "_millis", millis_new);
        }

        editor.putStringSet(key + "_recent_move_to_list", mailboxList);
        if (!mailboxList.isEmpty()) {
            EmailLog.d(LOG_TAG, "Save recent folders:" +
                    mailboxList.toString());
        }
        editor.apply();
    }

    /**
     * Appends the saved rows to folderList, which is still empty at this point in onCreate. A
     * non-empty folderList makes the first mailbox load reconcile the rows instead of rebuilding
     * them from the roots.
     */
    private void restoreFolderList(Bundle savedInstanceState) {
        ArrayList<FolderOperationUtilities.Folder> recentFolders =
                (ArrayList<FolderOperationUtilities.Folder>)
                        savedInstanceState.getSerializable(BUNDLE_LIST_FOLDERS);
        if (recentFolders != null) {
            folderList.addAll(recentFolders);
        }
    }

    /**
     * Replaces the map wholesale with the saved one, which onSaveInstanceState always stores;
     * onCreate reads its keys right after.
     */
    private void restoreRecentFolderMap(Bundle savedInstanceState) {
        recentFolderMap = (HashMap<Long, HashMap<Long, Long>>)
                savedInstanceState.getSerializable(BUNDLE_LIST_RECENT_FOLDERS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Logging.LOGS) {
            EmailLog.d(LOG_TAG, this + " onCreate");
        }
        super.onCreate(savedInstanceState);

        // Pick up extras that tell us whom we were launched from and which messages
        // we are trying to move
        Intent i = getIntent();
        // -1 when the extra is missing.
        mailboxId = i.getLongExtra(EXTRA_MAILBOX_ID, -1);
        messageIds = i.getLongArrayExtra(EXTRA_MESSAGE_IDS);
        fromList = i.getBooleanExtra(EXTRA_FROM_LIST, false);

        FolderProperties folderProperties = FolderProperties.getInstance(activity);

        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            Resources res = getResources();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.recent_actionbar);
            ViewGroup customView = (ViewGroup) actionBar.getCustomView();
            TextView title = (TextView) UiUtilities.getView(customView, R.id.title1);
            // Real mailboxes have positive ids; any other id takes its title from
            // FolderProperties' special names instead of the mailbox table.
            if (mailboxId > 0) {
                title.setText(Mailbox.getDisplayName(activity, mailboxId));
            } else {
                title.setText(folderProperties.getSpecialName(mailboxId));
            }
            TextView title2 = (TextView) UiUtilities.getView(customView, R.id.title2);
            title2.setText(res.getString(R.string.move_to_folder_action));

        }

        setContentView(R.layout.recent_list);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ListView folderView = (ListView) findViewById(R.id.folders);
        // The adapter holds the same folders and folderList objects. For that reason the loader
        // callbacks change those lists in place and never reassign them, then call
        // notifyDataSetChanged.
        folderAdapter = new MoveMessageToActivity$FolderTreeForMoveAdapter(this, folders, folderList, inflater);

        // On recreation, the saved rows and recent map come back before the checker loader is
        // started.
        if (savedInstanceState != null) {
            // Restore the list of folders
            restoreFolderList(savedInstanceState);
            restoreRecentFolderMap(savedInstanceState);
            EmailLog.d(LOG_TAG, "Restore recent folders for accounts: "
                    + recentFolderMap.keySet().toString());
            // Each key of the restored map has a non-null value, as written by loadRecentFolders
            // and saveRecentFolder.
            for (long accountId : recentFolderMap.keySet()) {
                EmailLog.d(LOG_TAG, accountId + "'s recent folders: " +
                        recentFolderMap.get(accountId).keySet().toString());
            }
            if (folderAdapter != null) {
                folderAdapter.notifyDataSetChanged();
            }
        }

        // Launch the actual checking of messages
        getLoaderManager().initLoader(LOADER_ID_MESSAGE_CHECKER, null,
                new MoveMessageToActivity$MessageCheckerCallback(this));
        folderView.setAdapter(folderAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;

        // The action bar's home button behaves like back, so it leaves without setting a move
        // result here.
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells Utility whether this activity is in the foreground; onResume sets it back to true.
        Utility.setActivityResumed(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.setActivityResumed(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // folderList is saved so a recreated screen keeps its expanded rows; folders is not saved
        // and is refilled by the mailbox loader.
        savedInstanceState.putSerializable(BUNDLE_LIST_FOLDERS, folderList);
        EmailLog.d(LOG_TAG, "onSaveInstanceState for recent folders");
        savedInstanceState.putSerializable(BUNDLE_LIST_RECENT_FOLDERS, recentFolderMap);
    }
}
