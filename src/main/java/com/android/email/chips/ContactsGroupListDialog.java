/*
 * Dialog fragment that lists the contact groups of an email account, plus those of a fixed local
 * account, under one header row per account, and adds a chips entry as a new contact to the group
 * the user taps. newInstance stores the entry and account as arguments. onCreateDialog reads them,
 * then builds the dialog, which queries the groups provider into groupItems and attaches the
 * adapter. onStart repeats the query, so the list follows changes while the fragment is stopped. A
 * tap on a group row hands the work to a background thread and dismisses the dialog at once.
 */
package com.android.email.chips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.emailcommon.provider.Account;

import java.util.ArrayList;

public class ContactsGroupListDialog extends DialogFragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {

    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog mDialog = null;

    private AsusChipsEntry chipsEntry = null;
    /**
     * Open only inside queryGroups, and reset to null after it is closed.
     */
    private Cursor cursor = null;

    /**
     * Package-visible because the background task reads it when it creates the contact.
     */
    Account account;
    private String mAccountType;
    private ArrayList groupItems = new ArrayList();
    private ContactsGroupListDialog$GroupListAdapter groupAdapter;
    /**
     * Title of the local account's group that readGroups leaves out.
     */
    private String emergencyGroupName = "Emergency contacts";

    /**
     * The entry and account travel as arguments, so they survive the fragment being recreated.
     * onCreateDialog reads both without checking them.
     */
    public static ContactsGroupListDialog newInstance(AsusChipsEntry entry, Account account) {
        ContactsGroupListDialog dialog = new ContactsGroupListDialog();
        Bundle args = new Bundle();
        args.putParcelable("chips_entry", entry);
        args.putParcelable("account", account);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * dialogBuilder must already exist, because refreshGroups sets the adapter on it before
     * create. The click listener is set on the ListView directly, so taps reach onItemClick with
     * their position.
     */
    private AlertDialog buildDialog() {
        refreshGroups();
        AlertDialog dialog = dialogBuilder.create();
        dialog.setTitle(getActivity().getResources().getString(2131165573));
        ListView listView = dialog.getListView();
        listView.setOnItemClickListener(this);
        return dialog;
    }

    /**
     * Rebuilds the item list from scratch and refreshes the adapter, so repeated calls never
     * duplicate rows. It runs before the dialog is created and again on every onStart.
     */
    private void refreshGroups() {
        groupItems.clear();
        queryGroups();
        if (groupAdapter == null) {
            groupAdapter = new ContactsGroupListDialog$GroupListAdapter(this, getActivity(),
                android.R.layout.simple_list_item_1, groupItems);
        } else {
            groupAdapter.notifyDataSetChanged();
        }
        dialogBuilder.setAdapter(groupAdapter, this);
    }

    /**
     * Does nothing when account is null, which leaves the list empty. Rows are sorted by
     * account_name for readGroups' header logic. The finally block closes the cursor even if
     * reading throws.
     */
    private void queryGroups() {
        if (account != null) {
            mAccountType = AsusChipsUtils.getAccountType(getActivity(), account);
            String[] selectionArgs = {account.getEmailAddress(), mAccountType,
                    "ASUS", "asus.local.asus"};
            // Matches the non-deleted groups of the given account, plus the non-deleted groups of
            // the fixed local account.
            String selection = "(account_name=? AND account_type=? AND deleted=0) OR (account_name=? AND account_type=? AND deleted=0)";
            try {
                cursor = getActivity().getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    "account_name");
                readGroups();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Emits a header item (id -1, title null) whenever account_name changes, then the group
     * itself, unless it is the local account's emergency group. This assumes rows are sorted by
     * account.
     */
    private void readGroups() {
        String lastGroup = "";
        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                String title;
                long id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
                title = cursor.getString(cursor.getColumnIndex("title"));
                String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                String accountType = cursor.getString(cursor.getColumnIndex("account_type"));
                // Example: rows from accounts a, a, b yield header a, group, group, header b,
                // group.
                if (!lastGroup.equals(accountName)) {
                    // An item with id -1 is the header row for a new account
                    groupItems.add(new ContactsGroupItem(null, -1, accountName, null));
                    lastGroup = accountName;
                }
                // Skips only the emergency group of the fixed local account. A group with that
                // title in any other account is still listed.
                if (!accountName.equals("ASUS") || !accountType.equals("asus.local.asus") || !title.equals(emergencyGroupName)) {
                    groupItems.add(new ContactsGroupItem(title, id, accountName, accountType));
                }
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
    }

    /**
     * The order matters: account and the builder must be set before buildDialog, since
     * refreshGroups queries with account and sets the adapter on the builder.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        chipsEntry = (AsusChipsEntry) getArguments().getParcelable("chips_entry");
        account = (Account) getArguments().getParcelable("account");
        dialogBuilder = new AlertDialog.Builder(getActivity());
        mDialog = buildDialog();
        return mDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Refills before the dialog shows. The existing adapter is notified instead of being
     * recreated.
     */
    @Override
    public void onStart() {
        refreshGroups();
        super.onStart();
    }

    /**
     * Left empty. Taps are handled by onItemClick.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Reads the entry's fields on the UI thread and looks up the tapped item through the list's
     * own adapter.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String displayName = chipsEntry.getDisplayName();
        String entryKey = chipsEntry.getEmailAddress();
        ContactsGroupItem group = (ContactsGroupItem) parent.getAdapter().getItem(position);
        // An account's header row (id -1) is no group to add the contact to.
        if (group.getId() == -1L) {
            return;
        }
        // Contact creation and group insertion run off the UI thread. The dialog is dismissed
        // without waiting, which is why the task captures the activity in its constructor.
        new Thread(new ContactsGroupListDialog$1(this, displayName, entryKey, group)).start();
        mDialog.dismiss();
    }
}
