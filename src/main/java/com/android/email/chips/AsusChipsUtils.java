package com.android.email.chips;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.android.email.activity.MessageCompose;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;

import java.util.ArrayList;

/**
 * Recipient chips of the compose screen (each chip a view in a FixGridLayout, its address kept in
 * the field's address list) and the contact actions offered on a chip.
 */
public class AsusChipsUtils {
    private static final String TAG = "AsusChipsUtils";
    private static final String LOCAL_ACCOUNT_TYPE = "asus.local.asus";

    private AsusChipsUtils() {
    }

    /** Adds a chip for each valid address found in the strings. */
    public static void addChipsFromStrings(String[] strings, FixGridLayout layout,
            MessageCompose compose, ArrayList<Address> addresses, String fromDomain, int width) {
        if (strings == null) {
            return;
        }
        for (String s : strings) {
            if (s == null) {
                continue;
            }
            for (Address address : Address.parse(s.trim())) {
                addAddressChip(address, layout, compose, addresses, fromDomain, width);
            }
        }
    }

    /** Adds a chip for each address; with skipDuplicates an address already listed is left out. */
    public static void addAddressChips(Address[] list, FixGridLayout layout, MessageCompose compose,
            ArrayList<Address> addresses, boolean skipDuplicates, String fromDomain, int width) {
        for (Address address : list) {
            if (skipDuplicates && addresses.contains(address)) {
                continue;
            }
            addAddressChip(address, layout, compose, addresses, fromDomain, width);
        }
    }

    public static void addAddressChip(Address address, FixGridLayout layout, MessageCompose compose,
            ArrayList<Address> addresses, String fromDomain, int width) {
        addEntryChip(createEntry(address, -1L, null), layout, compose, addresses, fromDomain, width);
    }

    /**
     * Puts the entry's chip in the layout and its address in the list. The chip shows the name
     * (or the address); an address outside the sender's domain is shown in red.
     */
    public static void addEntryChip(AsusChipsEntry entry, FixGridLayout layout, MessageCompose compose,
            ArrayList<Address> addresses, String fromDomain, int width) {
        Address address = entry.getAddress();
        if (address == null || TextUtils.isEmpty(address.getAddress())) {
            return;
        }
        AsusChipsTextView chip = new AsusChipsTextView(compose, width);
        chip.setTag(entry);
        chip.setText(TextUtils.isEmpty(address.getPersonal()) ? address.getAddress() : address.getPersonal());
        chip.setRecipientType(recipientTypeOf(layout));
        chip.setCallBack(compose);
        if (fromDomain != null && !address.getAddress().toLowerCase().endsWith(fromDomain.toLowerCase())) {
            chip.setTextColor(Color.RED);
        }
        layout.addView(chip);
        addresses.add(address);
    }

    /** The field a chip layout belongs to, from its id. */
    private static AsusChipsTextView$RecipientType recipientTypeOf(FixGridLayout layout) {
        int id = layout.getId();
        if (id == 2131755212) {
            return AsusChipsTextView$RecipientType.RECIPIENT_CC;
        } else if (id == 2131755218) {
            return AsusChipsTextView$RecipientType.RECIPIENT_BCC;
        }
        return AsusChipsTextView$RecipientType.RECIPIENT_TO;
    }

    public static boolean hasChips(FixGridLayout layout) {
        return layout != null && layout.getChildCount() > 0;
    }

    public static Address[] toAddressArray(ArrayList<Address> addresses) {
        return addresses == null ? new Address[0] : addresses.toArray(new Address[addresses.size()]);
    }

    /** Drops the chip's address from the list. */
    public static void removeAddress(ArrayList<Address> addresses, AsusChipsTextView chip) {
        AsusChipsEntry entry = chip.getChipsEntry();
        if (entry != null) {
            addresses.remove(entry.getAddress());
        }
    }

    public static AsusChipsEntry createEntry(Address address, long contactId, Uri contactUri) {
        return AsusChipsEntry.createFromAddress(address, contactId, null, contactUri);
    }

    /** Opens a new message to the address. */
    public static void composeTo(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.setPackage(context.getPackageName());
        startActivity(context, intent);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** Shows the contact's card next to the chip. */
    public static void viewContact(Context context, long contactId, View anchor) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        ContactsContract.QuickContact.showQuickContact(context, anchor, uri,
                ContactsContract.QuickContact.MODE_MEDIUM, null);
    }

    /** Shows the card of a contact found in the server's address list (GAL). */
    public static void viewGalContact(Context context, Uri lookupUri, View anchor) {
        if (lookupUri != null) {
            ContactsContract.QuickContact.showQuickContact(context, anchor, lookupUri,
                    ContactsContract.QuickContact.MODE_MEDIUM, null);
        }
    }

    /** Opens the contacts app's new-contact screen filled with the name and address. */
    public static void createContact(Context context, String name, String address) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        startActivity(context, intent);
    }

    /** Opens the contacts app's picker to add the address to an existing contact. */
    public static void addToContact(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            EmailLog.w(TAG, "No activity for " + intent);
        }
    }

    /**
     * The contacts account type that holds the email account's contacts: the account manager's
     * type for its address, else the device's local contacts.
     */
    public static String getAccountType(Activity activity, Account account) {
        for (android.accounts.Account a : android.accounts.AccountManager.get(activity).getAccounts()) {
            if (a.name.equals(account.getEmailAddress())) {
                return a.type;
            }
        }
        return LOCAL_ACCOUNT_TYPE;
    }

    /**
     * Writes a new contact with the name and address into the account's contacts and returns its
     * raw contact id, or -1 when it could not be written.
     */
    public static long createContact(Activity activity, String name, String address, Account account) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String accountName = account == null ? null : account.getEmailAddress();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                        account == null ? null : getAccountType(activity, account))
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        TextUtils.isEmpty(name) ? address : name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, address)
                .build());
        try {
            Uri rawContact = activity.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
            return rawContact == null ? -1L : ContentUris.parseId(rawContact);
        } catch (Exception e) {
            EmailLog.w(TAG, "createContact failed: " + e);
            return -1L;
        }
    }

    /** Makes the raw contact a member of the group. */
    public static void addContactToGroup(Activity activity, long rawContactId, long groupId) {
        if (activity == null || rawContactId == -1L) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** The id of the contacts group titled "VIP", or -1. */
    public static long findVipGroupId(Context context) {
        return queryFirstId(context.getContentResolver(), ContactsContract.Groups.CONTENT_URI,
                ContactsContract.Groups.TITLE + "=?", new String[] {"VIP"});
    }

    /** The first raw contact of a contact, or -1. */
    public static long getRawContactId(Context context, long contactId) {
        return queryFirstId(context.getContentResolver(), ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(contactId)});
    }

    private static long queryFirstId(ContentResolver resolver, Uri uri, String selection, String[] args) {
        Cursor c = resolver.query(uri, new String[] {"_id"}, selection, args, null);
        if (c == null) {
            return -1L;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }
}
