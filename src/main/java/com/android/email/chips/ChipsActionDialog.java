/*
 * Shows a list dialog of actions for one recipient chip and reports the chosen action to its host.
 * The chip state (entry, recipient type, call source and GAL table) is read by restoreState from a
 * bundle keyed like the one newInstance builds, and lookupContact may later replace the entry.
 * initActions fills actionItems from the composer or viewer menu plus contact-specific actions,
 * and it must run before onCreateDialog, which wraps that list in an adapter. The host is the
 * target fragment for a viewed mail and the activity otherwise; it receives cancel, selection and
 * entry-change callbacks.
 */
package com.android.email.chips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.AdapterView;

import com.android.email.Preferences;
import com.android.email.activity.MessageCompose$GalLookupTable;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;

public class ChipsActionDialog extends DialogFragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Packs the entry, recipient type, call source and GAL table under the same keys that
     * onSaveInstanceState writes and restoreState reads.
     */
    public static ChipsActionDialog newInstance(AsusChipsEntry entry, AsusChipsTextView$RecipientType type,
            AsusChipsTextView$RecipientCallFrom callFrom, MessageCompose$GalLookupTable galLookupTable) {
        ChipsActionDialog fragment = new ChipsActionDialog();
        Bundle args = new Bundle();
        args.putParcelable("chips_entry", entry);
        args.putSerializable("chips_type", type);
        args.putSerializable("chips_from", callFrom);
        args.putParcelable("gal_lookup_table", galLookupTable);
        fragment.setArguments(args);
        return fragment;
    }

    private static Uri emailContentUri = Email.CONTENT_URI;

    /**
     * Column order matters: lookupContact reads the contact id at index 0, the display name at 1
     * and the photo thumbnail URI at 2.
     */
    private static final String[] contactProjection = new String[] {
        Email.CONTACT_ID, // 0
        Contacts.DISPLAY_NAME, // 1
        Contacts.PHOTO_THUMBNAIL_URI // 2
    };

    /**
     * These defaults hold until restoreState overwrites them; with them, buildActionList produces
     * the composer menu for a To recipient.
     */
    private AsusChipsTextView$RecipientType recipientType = AsusChipsTextView$RecipientType.RECIPIENT_TO;
    private AsusChipsTextView$RecipientCallFrom callFrom = AsusChipsTextView$RecipientCallFrom.CALL_FROM_COMPOSE_MAIL;
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog mDialog = null;
    private AsusChipsEntry entry = null;
    private MessageCompose$GalLookupTable galLookupTable = null;

    /**
     * Shared action list; addActionItems may swap it for another list object, and the adapter
     * keeps whichever object was held when createAdapterDialog ran.
     */
    private ArrayList actionItems = new ArrayList();

    private ChipsActionDialog$RecipientActionAdapter adapter;

    /**
     * Builds the base menu from callFrom and recipientType. From a viewed mail it is send, copy
     * and GAL contact card. Otherwise it is remove, moves to the two other recipient fields, then
     * copy; for example a Cc recipient gets REMOVE_ITEM, MOVE_TO_TO, MOVE_TO_BCC and COPY.
     */
    private ArrayList buildActionList(AsusChipsEntry entry, Context context) {
        ArrayList actions = new ArrayList();

        if (callFrom == AsusChipsTextView$RecipientCallFrom.CALL_FROM_VIEW_MAIL) {
            actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165568),
                    ChipsActionDialog$RecipientAction.ACTION_SEND_MESSAGE));
            actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165578),
                    ChipsActionDialog$RecipientAction.ACTION_COPY));
            actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165670),
                    ChipsActionDialog$RecipientAction.ACTION_VIEW_GAL_CONTACT_CARD));
        } else {

            actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165569),
                    ChipsActionDialog$RecipientAction.ACTION_REMOVE_ITEM));
            if (recipientType == AsusChipsTextView$RecipientType.RECIPIENT_TO) {
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165576),
                        ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_CC));
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165577),
                        ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_BCC));
            } else if (recipientType == AsusChipsTextView$RecipientType.RECIPIENT_CC) {
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165575),
                        ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_TO));
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165577),
                        ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_BCC));
            } else {
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165575),
                        ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_TO));
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165576),
                        ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_CC));
            }
            actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165578),
                    ChipsActionDialog$RecipientAction.ACTION_COPY));
        }

        return actions;
    }

    /**
     * Adds actions that depend on whether the address is known, and a GAL table match takes
     * precedence over the contacts result. A GAL match stores the GAL URI on the entry, offers the
     * GAL view and tells the host the entry changed. A matched contact gets view, plus add-to-VIP
     * on vendor devices when it is not already VIP. An unmatched address gets create,
     * add-to-existing and add-to-group, plus add-to-VIP on vendor devices.
     */
    private ArrayList buildContactActions(AsusChipsEntry entry, boolean hasContactId, boolean isInVip, Context context) {
        ArrayList actions = new ArrayList();

        Address address = entry.getAddress();
        String email = address.getAddress();

        if (galLookupTable != null && galLookupTable.containsKey(email)) {
            entry.setContactUri(galLookupTable.getUri(email));
            actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165570),
                    ChipsActionDialog$RecipientAction.ACTION_VIEW_GAL_CONTACTS));
            ChipsActionDialog$ChipsActionCallBack callBack = getCallBack();
            if (callBack != null) {
                callBack.onEntryChanged(entry);
            }
        } else {
            if (hasContactId) {
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165570),
                        ChipsActionDialog$RecipientAction.ACTION_VIEW_CONTACT));
                if (!isInVip && Utility.isVendorDevice()) {
                    actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165574),
                            ChipsActionDialog$RecipientAction.ACTION_ADD_IN_CONTACT_TO_VIP));
                }
            } else {
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165571),
                        ChipsActionDialog$RecipientAction.ACTION_CREATE_CONTACT));
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165572),
                        ChipsActionDialog$RecipientAction.ACTION_ADD_TO_CONTACT));
                actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165573),
                        ChipsActionDialog$RecipientAction.ACTION_ADD_TO_GROUP));
                if (Utility.isVendorDevice()) {
                    actions.add(new ChipsActionDialog$RecipientActionItem(context.getResources().getString(2131165574),
                            ChipsActionDialog$RecipientAction.ACTION_ADD_TO_VIP));
                }
            }
        }

        return actions;
    }

    /**
     * While nothing is held yet, the first batch becomes the backing list itself; later batches
     * are appended to it. The lock is taken on the list object held at the moment of the call.
     */
    private void addActionItems(ArrayList items) {
        synchronized (actionItems) {
            if (actionItems.isEmpty()) {
                actionItems = items;
            } else {
                actionItems.addAll(items);
            }
        }
    }

    /**
     * Titles the dialog with the recipient address and routes list taps to onItemClick, so
     * selection is handled there rather than in onClick.
     */
    private AlertDialog createDialog() {
        AlertDialog dialog = dialogBuilder.create();
        dialog.setTitle(entry.getAddress().toString());
        dialog.getListView().setOnItemClickListener(this);
        return dialog;
    }

    /**
     * The adapter keeps the list object it is given, so all items should be in place before this
     * runs.
     */
    private AlertDialog createAdapterDialog() {
        adapter = new ChipsActionDialog$RecipientActionAdapter(this, getActivity(),
                android.R.layout.simple_list_item_1, actionItems);
        dialogBuilder.setAdapter(adapter, this);
        return createDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * On recreation, restores the built actions and the chip state from the saved bundle, so the
     * menu comes back without initActions running again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            actionItems = (ArrayList)
                    savedInstanceState.getSerializable("action_items");
            restoreState(savedInstanceState);
        }
    }

    /**
     * Builds the list dialog from actionItems, then sends the current entry to the host; that
     * entry may be the one lookupContact rebuilt with a contact id and photo.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        dialogBuilder = new AlertDialog.Builder(getActivity());
        mDialog = createAdapterDialog();
        notifyEntryChanged();
        return mDialog;
    }

    /**
     * Clears the item listener first, so a second tap before dismissal cannot fire a second
     * action. The action is recorded in Preferences even when there is no host callback.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        mDialog.getListView().setOnItemClickListener(null);
        ChipsActionDialog$RecipientActionItem item = (ChipsActionDialog$RecipientActionItem) parent.getAdapter()
                .getItem(position);
        ChipsActionDialog$ChipsActionCallBack callBack = getCallBack();
        Preferences.getInstance(getActivity()).recordRecipientAction(item.getAction());
        if (callBack != null) {
            callBack.onActionSelected(item.getAction());
        }
        mDialog.dismiss();
    }

    /**
     * Writes the same keys that onCreate and restoreState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("action_items", actionItems);
        outState.putParcelable("chips_entry", entry);
        outState.putSerializable("chips_type", recipientType);
        outState.putSerializable("chips_from", callFrom);
        outState.putParcelable("gal_lookup_table", galLookupTable);
    }

    private void notifyEntryChanged() {
        ChipsActionDialog$ChipsActionCallBack callBack = getCallBack();
        if (callBack != null) {
            callBack.onEntryChanged(entry);
        }
    }

    /**
     * Viewed-mail dialogs report to the target fragment and all others to the activity. The cast
     * throws ClassCastException if that host does not implement the callback, and a missing target
     * fragment yields null, which every caller here checks.
     */
    private ChipsActionDialog$ChipsActionCallBack getCallBack() {
        if (callFrom == AsusChipsTextView$RecipientCallFrom.CALL_FROM_VIEW_MAIL)
            return (ChipsActionDialog$ChipsActionCallBack) getTargetFragment();
        return (ChipsActionDialog$ChipsActionCallBack) getActivity();
    }

    /**
     * Does nothing for a null context; otherwise adds the base menu first and the
     * contact-dependent actions from lookupContact after it, which fixes their order in the list.
     */
    public void initActions(Context context) {
        if (context != null) {
            addActionItems(buildActionList(entry, context));
            lookupContact(context);
        }
    }

    /**
     * Looks the address up in contact email data and uses only the first matching row. On a hit it
     * replaces entry with one carrying the contact id, the photo URI and a name, which is the
     * address's personal part if set and the contact's display name otherwise. It then checks VIP
     * membership with the entry's contact id and appends the contact actions.
     */
    public void lookupContact(Context context) {

        Address address = entry.getAddress();

        StringBuilder where = new StringBuilder();
        String email = address.getAddress();

        where.append(Email.DATA) .append(" LIKE '") .append(email.replace("'", "''"))
                .append("'");

        if (context != null) {
            Cursor c = context.getContentResolver().query(emailContentUri, contactProjection,
                    where.toString(), null, null);

            final boolean hasContactId;
            try {
                if (c != null && c.moveToFirst()) {
                    Uri photoUri = null;
                    String photoUriString = null;
                    if ((photoUriString = c.getString(2)) != null) {
                        photoUri = Uri.parse(photoUriString);
                    }
                    String displayName = null;
                    displayName = address.getPersonal() == null ? c.getString(1) : address
                            .getPersonal();
                    entry = AsusChipsEntry.createFromNames(address.getAddress(),
                            displayName, c.getLong(0), photoUri, null);

                    hasContactId = true;
                } else {
                    hasContactId = false;
                }
                final boolean isInVip;
                if (context != null) {
                    isInVip = isInVipGroup(context, entry.getContactId());
                    addActionItems(buildContactActions(entry, hasContactId, isInVip, context));
                }

            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }

        }
    }

    /**
     * Reads the entry, recipient type, call source and GAL table. A missing key leaves null, which
     * makes getCallBack fall back to the activity and sends buildActionList into its non-To,
     * non-Cc branch.
     */
    public void restoreState(Bundle savedState) {
        entry = (AsusChipsEntry) savedState.getParcelable("chips_entry");
        recipientType = (AsusChipsTextView$RecipientType) savedState.getSerializable("chips_type");
        callFrom = (AsusChipsTextView$RecipientCallFrom) savedState.getSerializable("chips_from");
        galLookupTable = (MessageCompose$GalLookupTable) savedState.getParcelable("gal_lookup_table");
    }

    /**
     * Lets the base class handle the cancel first, then tells the host that no action was chosen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ChipsActionDialog$ChipsActionCallBack callBack = getCallBack();
        if (callBack != null) {
            callBack.onActionCancelled();
        }
    }

    /** Checks whether the contact is a member of any contact group titled "VIP". */
    public boolean isInVipGroup(Context context, long id) {
        // The IN list is completed by appending each VIP group id; with groups 3 and 7 the clause
        // ends "data1 IN (3, 7)".
        String whereHasCondition = "mimetype='vnd.android.cursor.item/group_membership' AND data1 IN (";

        Cursor groupCursor = null;
        boolean isContactFoundInVipGroup = false;
        try {
            if (context != null) {
                groupCursor = context.getContentResolver()
                        .query(ContactsContract.Groups.CONTENT_URI,
                                new String[] {
                                    ContactsContract.Groups._ID
                                }, "title='VIP'", null, null);

                if (groupCursor != null) {
                    if (groupCursor.moveToFirst()) {
                        do {
                            long groupId = groupCursor.getLong(0);

                            if (groupCursor.isLast()) {
                                whereHasCondition += groupId + ")";
                            } else {
                                whereHasCondition += groupId + ", ";
                            }
                        } while (groupCursor.moveToNext());

                        // At this point the flag only means that at least one VIP group exists; it
                        // is reset below before the memberships are scanned.
                        isContactFoundInVipGroup = true;
                    } else {

                        // No VIP group exists, so the result stays false and no membership query
                        // runs.
                        isContactFoundInVipGroup = false;
                        whereHasCondition = "mimetype='vnd.android.cursor.item/group_membership' AND data1 IN (";

                    }
                }
                if (isContactFoundInVipGroup)
                {
                    final String[] GROUP_PROJECTION = new String[] {
                        GroupMembership.CONTACT_ID
                    };

                    Cursor groupMembershipCursor = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            GROUP_PROJECTION, whereHasCondition, null, null);

                    isContactFoundInVipGroup = false;
                    try
                    {
                        // Scans the membership rows of the VIP groups until one has the given
                        // contact id.
                        while (groupMembershipCursor != null && groupMembershipCursor.moveToNext()) {
                            final long contactId = groupMembershipCursor.getLong(0);
                            if (id == contactId) {
                                isContactFoundInVipGroup = true;
                                break;
                            }

                        }
                    }
                    finally
                    {
                        if (groupMembershipCursor != null)
                        {
                            groupMembershipCursor.close();
                        }
                    }
                }

            }
        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }

        return isContactFoundInVipGroup;
    }
}
