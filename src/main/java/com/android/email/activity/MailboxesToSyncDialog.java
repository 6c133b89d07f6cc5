/*
 * Shows a dialog that lists an account's mailboxes as an indented tree with checkboxes, and writes
 * the user's checkbox changes back to each mailbox's sync interval. A background loader builds one
 * map per visible folder. The loader callbacks copy those maps into items, overlaying any pending
 * changes, and the adapter renders them. Checkbox taps are kept in dirtyPositionMap, which
 * survives instance-state saving; saveSettings turns it into a batch of provider updates on OK, on
 * cancel, and before a tapped folder is passed to the target fragment's Callback. A static
 * currentDialog lets a newly attached dialog dismiss the previous one.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MailboxesToSyncDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Most recently attached instance: onAttach sets it, onDetach clears it only if it still
     * points here, and the OK button uses it to dismiss.
     */
    static MailboxesToSyncDialog currentDialog;
    /* package */ DialogSimpleAdapter adapter;
    /* package */ long mAccountId;
    /* package */ boolean mDestroyed;

    /**
     * The target fragment is cast to this; it receives the id of a folder whose name, indent or
     * icon was tapped, after pending choices have been handed to saveSettings.
     */
    public static interface Callback {
        void onMailboxClicked(long mailboxId);
    }

    /**
     * Backing list the adapter reads; onMailboxesLoaded replaces its contents in place, so the
     * adapter keeps the same list object.
     */
    ArrayList items = new ArrayList<Object>();
    /* package */ HashMap dirtyPositionMap = new HashMap<Integer, Boolean>();

    /**
     * Adds per-row behaviour on top of SimpleAdapter's binding of the checkbox, indent, icon and
     * name.
     */
    private static class DialogSimpleAdapter extends SimpleAdapter {
        final MailboxesToSyncDialog dialog;

        public DialogSimpleAdapter(MailboxesToSyncDialog aDialog, Context context, List data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            dialog = aDialog;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            View view = super.getView(i, convertView, parent);
            // Each item is one of the maps built by MailboxesLoader.loadMailboxes.
            HashMap map = (HashMap) getItem(i);
            final long mailboxId = (Long) map.get("mailboxId");

            final CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
            boolean itemEnabled = (Boolean) map.get("itemEnabled");
            box.setEnabled(itemEnabled);
            // SimpleAdapter sets the checkbox from the row's checkbox value, and a pending choice
            // for this position overrides it, so a rebound or recycled row still shows the unsaved
            // state.
            if (dialog.dirtyPositionMap.containsKey(i)) {
                box.setChecked((Boolean) dialog.dirtyPositionMap.get(i));
            }
            // A new listener is set on each bind, so it captures this row's position and box.
            box.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only checking is counted, not unchecking; the new state is recorded either
                    // way.
                    if (box.isChecked()) {
                        Preferences.getInstance(dialog.getActivity()).incrementNamedCount("folderToSync_checkbox");
                    }
                    dialog.dirtyPositionMap.put(i, box.isChecked());
                }
            });
            TextView textView = (TextView) view.findViewById(R.id.FolderName);
            textView.setEnabled(itemEnabled);
            // Tapping the name saves pending choices first and then reports the mailbox id to the
            // target fragment; the save itself runs in the background.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.saveSettings();
                    Callback targetFragment = (Callback) dialog.getTargetFragment();

                    targetFragment.onMailboxClicked(mailboxId);
                }
            });

            // The indent field and the icon below act just like the name.
            textView = (TextView) view.findViewById(R.id.blankField);
            textView.setEnabled(itemEnabled);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.saveSettings();
                    Callback targetFragment = (Callback) dialog.getTargetFragment();

                    targetFragment.onMailboxClicked(mailboxId);
                }
            });

            ImageView imageView = (ImageView) view.findViewById(R.id.FolderIcon);
            imageView.setEnabled(itemEnabled);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.saveSettings();
                    Callback targetFragment = (Callback) dialog.getTargetFragment();

                    targetFragment.onMailboxClicked(mailboxId);
                }
            });

            return view;
        }
    }

    /**
     * Returns a shallow copy of a row map with only the checkbox value replaced, so the map
     * produced by the loader is left unchanged.
     */
    final HashMap copyWithCheckbox(HashMap in, boolean state){
        HashMap out=new HashMap();
        out = (HashMap) in.clone();
        out.put("checkbox", state);
        return out;
    }

    /**
     * Builds the row maps off the main thread for the activity and account given at construction.
     */
    static class MailboxesLoader extends AsyncTaskLoader {
        private final Activity mActivity;
        private final long mAccountId;

        public MailboxesLoader(Activity activity, long accountId) {
            super(activity);
            mActivity = activity;
            mAccountId = accountId;
        }

        /**
         * A folder with negative depth is skipped. Type 0 is shown checked and disabled. A folder
         * in the synced-id set is checked, and every other folder except type 5 starts unchecked.
         * Example: a type 7 folder missing from the synced set gets checkbox false and the
         * default-free icon chosen for type 7.
         */
        public ArrayList loadMailboxes() {
            Set<Long> checkedBoxes = new HashSet<Long>();
            // Ids go into a set so that the per-folder membership test is a hash lookup.
            long[] pushBoxes = Mailbox.getSyncedMailboxIds(mActivity, mAccountId);
            for (long id : pushBoxes) {
                checkedBoxes.add(id);
            }
            ArrayList list = new ArrayList();
            int[] types = new int[] {
                    3, 4
            };
            FolderOperationUtilities.Folder[] folders = FolderOperationUtilities.getFolderTree(mActivity, mAccountId, types);
            for (int i = 0; i < folders.length; i++) {
                if (folders[i].mDepth >= 0) {
                    boolean itemEnabled = true;
                    boolean checked = true;

                    HashMap map = new HashMap();

                    if (folders[i].mType == 0) {
                        checked = true;
                        itemEnabled = false;
                    } else if (checkedBoxes.contains(folders[i].mId)) {
                        checked = true;
                    } else if (folders[i].mType == 5) {
                        // type 5 counts as checked only if its stored interval is neither -1 nor 0
                        Mailbox box = Mailbox.restoreMailboxWithId(mActivity, folders[i].mId);

                        if (box != null) {
                            checked = box.mSyncInterval != -1 &&
                                box.mSyncInterval != 0;
                        } else {
                            checked = false;
                        }
                    } else {
                        checked = false;
                    }

                    map.put("checkbox", checked);
                    map.put("itemEnabled", itemEnabled);

                    // Chooses the icon resource by folder type; types not listed share the default
                    // icon.
                    switch (folders[i].mType) {
                        case 0:
                            map.put("icon", 2130837622);
                            break;
                        case 5:
                            map.put("icon", 2130837627);
                            break;
                        case 6:
                            map.put("icon", 2130837629);
                            break;
                        case 7:
                            map.put("icon", 2130837615);
                            break;
                        default:
                            map.put("icon", 2130837619);
                            break;
                    }

                    StringBuilder sb = new StringBuilder();
                    // Four spaces per depth level, so depth 2 gives an eight-space indent field
                    // before the icon.
                    for (int j = 0; j < folders[i].mDepth; j++) {
                        sb.append("    ");
                    }
                    map.put("blankField", sb.toString());
                    map.put("displayName", folders[i].mDisplayName);
                    // Stored as a Long; getView and saveSettings unbox it from here.
                    map.put("mailboxId", folders[i].mId);

                    list.add(map);
                }
            }

            return list;
        }

        @Override
        public Object loadInBackground() {
            return loadMailboxes();
        }

        @Override
        protected void onStartLoading() {
            // Each start cancels any running load and forces a new one, so the list is always
            // reloaded rather than served from an earlier result.
            cancelLoad();
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            stopLoading();
        }
    }

    static class MailboxesLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        final MailboxesToSyncDialog dialog;

        MailboxesLoaderCallbacks(MailboxesToSyncDialog aDialog) {
            dialog = aDialog;
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new MailboxesLoader(dialog.getActivity(), dialog.mAccountId);
        }

        @Override
        public void onLoadFinished(final Loader loader, final Object data) {
            onMailboxesLoaded(loader, (ArrayList) data);
        }

        /**
         * Overlays pending choices on the fresh rows by position, swaps them into items, and shows
         * the dialog once there are rows; pending keys beyond the new list size are not applied.
         */
        public void onMailboxesLoaded(Loader loader, ArrayList data) {
            if (dialog.mDestroyed) {
                return;
            }

            for (int i = 0; i < data.size(); i++) {
                if (dialog.dirtyPositionMap.containsKey(i)) {
                    Boolean b = (Boolean) dialog.dirtyPositionMap.get(i);
                    data.set(i, dialog.copyWithCheckbox((HashMap) data.get(i), b));
                }
            }
            dialog.items.clear();
            dialog.items.addAll(data);
            // Read after items is refilled, so it reflects the new rows; onStart hides the dialog
            // while the list is empty, and this is where it is shown again.
            boolean notEmpty = !dialog.adapter.isEmpty();
            dialog.adapter.notifyDataSetChanged();

            final Dialog d = dialog.getDialog();
            if (notEmpty && dialog.isAdded() && d != null) {
                // A NullPointerException from show is logged with the attach state instead of
                // being rethrown.
                try{
					d.show();
				}catch(NullPointerException e){
					EmailLog.w("MailApp", "NPE in MailboxesToSyncDialog, isAdded() =" + dialog.isAdded() + ", " + e.toString());
				}
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            dialog.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.account_setup_folderSync_title))
                .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSettings();
                        // Dismissal is posted to the main thread rather than done during the
                        // click.
                        currentDialog.dismissLater();
                   }
                });

        // The from and to arrays pair up by index: the checkbox flag, indent string, icon id and
        // name go to the matching views.
        adapter = new DialogSimpleAdapter(this, activity, items, R.layout.asus_account_setting_sync_folder,
                new String[] {
                        "checkbox", "blankField", "icon", "displayName"
                }, new int[] {
                        R.id.checkbox, R.id.blankField, R.id.FolderIcon, R.id.FolderName
                });

        b.setSingleChoiceItems(adapter, -1, this);

        // Loader id 1 under this fragment's manager; initLoader reuses an existing loader with
        // that id instead of creating another.
        getLoaderManager().initLoader(1, null, new MailboxesLoaderCallbacks(this));

        return b.create();
    }

    @Override
    public void onAttach(Activity activity) {
        // A previous instance that is still current is dismissed later, and this one becomes
        // current.
        super.onAttach(activity);
        if (currentDialog != null) {
            currentDialog.dismissLater();
        }
        currentDialog = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the static only if a newer dialog has not already replaced it.
        if (currentDialog == this) {
            currentDialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel saves pending choices too, so leaving without OK keeps them.
        saveSettings();
        super.onCancel(dialog);
    }

    public void onClick(DialogInterface dialog, int which) {
        // nothing happens here... all handled by check box and mailbox string.
    }

    /**
     * Needs the fragment attached, since it calls getActivity. Example: checking the box at
     * position 2, whose mailbox id is 17, gives pending {17=true} and one update setting
     * syncInterval to -5 on mailbox 17; unchecking gives -1 instead.
     */
    final void saveSettings() {
        EmailLog.i("MailApp", "Saving Mailbox Settings");
        final Context context = getActivity().getApplicationContext();

        // Pending choices are read here on the main thread, where they are changed, and the task
        // only gets this copy keyed by mailbox id. An empty map gives an empty batch.
        final HashMap<Long, Boolean> pending = new HashMap<Long, Boolean>();
        Set<Integer> positionSet = dirtyPositionMap.keySet();
        for (int position : positionSet) {
            HashMap map = (HashMap) adapter.getItem(position);
            pending.put((Long) map.get("mailboxId"), (Boolean) dirtyPositionMap.get(position));
        }
        // Cleared before the background write, so later taps start a fresh set and a reload no
        // longer overlays these choices.
        dirtyPositionMap.clear();

        new EmailAsyncTask<Void, Void, Void>(null) {

            @Override
            protected Void doInBackground(Void... params) {
                final ArrayList<ContentProviderOperation> ops
                    = new ArrayList<ContentProviderOperation>();

                // Runs off the main thread and reads only the copy taken in saveSettings.
                for (long mailboxId : pending.keySet()) {
                    // Checked becomes -5 and unchecked -1; loadMailboxes reads -1 as unchecked for
                    // type 5 folders.
                    int checkInt = pending.get(mailboxId)
                            ? -5
                            : -1;

                    ops.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId))
                            .withValue("syncInterval", checkInt)
                            .build());
                }
                try {
                    // All updates go in one applyBatch call; if it throws RemoteException or
                    // OperationApplicationException, the exception is caught and the log line
                    // below still runs.
                    context.getContentResolver().applyBatch("com.teltario.email.provider", ops);
                } catch (RemoteException e) {
                    // ignore
                } catch (OperationApplicationException e) {
                    // ignore
                }
                EmailLog.i("MailApp", "Settings saved to: " + Mailbox.CONTENT_URI);
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
            }
        }.execute();
    }

    /**
     * Dismisses this dialog on the main thread unless it has been destroyed by then.
     */
    final void dismissLater() {
        // The post defers dismissal until the current main-thread work, such as the click, has
        // finished; dismissAllowingStateLoss lets it run even after state has been saved.
        Utility.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logging.LOGS) {
            EmailLog.d("MailApp", this + " onCreate"
                    + "  target=" + getTargetFragment());
        }
        super.onCreate(savedInstanceState);
        // Needs an account_id argument set before the fragment is created.
        mAccountId = getArguments().getLong("account_id");
        if (savedInstanceState != null) {
            // Restores pending choices saved by onSaveInstanceState; they are re-applied when the
            // loader next delivers rows.
            dirtyPositionMap = (HashMap<Integer, Boolean>)
                savedInstanceState.getSerializable("MailboxesToSyncDialog.dirtyPositionMap");
        }
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MailboxesToSyncDialog.dirtyPositionMap", dirtyPositionMap);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On first start the load has usually not finished, so the dialog stays hidden until
        // onMailboxesLoaded shows it.
        boolean wasEmpty = adapter.isEmpty();
        if (wasEmpty) {
            Dialog d = getDialog();
            d.hide();
        }
    }

    @Override
    public void onDestroy() {
        // Set before super so that late load results and posted dismissals see it.
        mDestroyed = true;
        super.onDestroy();
    }
}
