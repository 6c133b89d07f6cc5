package com.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Puts the contacts provider in place as a device has it: the package com.android.providers.contacts
 * under its own uid, its provider (the stand-in) under the authority com.android.contacts. The
 * provider's calls to a directory's provider run under that uid, as they would across processes.
 */
public final class DeviceContacts {
    public static final String PACKAGE = "com.android.providers.contacts";

    private DeviceContacts() {
    }

    public static ContactsProvider install() {
        Context context = RuntimeEnvironment.getApplication();
        int uid = uid();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;
        pkg.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, PACKAGE);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        info.packageName = PACKAGE;
        info.applicationInfo = pkg.applicationInfo;
        return Robolectric.buildContentProvider(Provider.class).create(info).get();
    }

    /** Adds a contact as the contacts app would, with a name and an address; returns its contact id. */
    public static long addContact(String name, String email) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                addAddress(name, email), new String[] {"contact_id"}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** The same; returns the address's data row, as the contacts app's picker hands it on. */
    public static Uri addAddress(String name, String email) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
        return resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Gives the contact a photo (image bytes), as the contacts app would. */
    public static void addPhoto(long contactId, byte[] image) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, image);
        insertData(contactId, values);
    }

    /** Adds a contacts group as the contacts app would; returns its id. */
    public static long addGroup(String title, String accountName, String accountType) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, title);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Groups.CONTENT_URI, values));
    }

    /** Puts the contact in the group, as the contacts app would. */
    public static void addMember(long contactId, long groupId) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        insertData(contactId, values);
    }

    /** A data row of the contact's (first) raw contact. */
    private static void insertData(long contactId, ContentValues values) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"_id"},
                "contact_id = ?", new String[] {String.valueOf(contactId)}, null);
        c.moveToFirst();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, c.getLong(0));
        c.close();
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** The addresses of the members of the group. */
    public static java.util.List<String> members(long groupId) {
        java.util.List<String> addresses = new java.util.ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {"data1"},
                "raw_contact_id IN (SELECT raw_contact_id FROM data WHERE mimetype = ? AND data1 = CAST(? AS INTEGER))",
                new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                        String.valueOf(groupId)}, "data1");
        while (c.moveToNext()) {
            addresses.add(c.getString(0));
        }
        c.close();
        return addresses;
    }

    /** The uid the device gives the contacts provider's package: one of its own. */
    static int uid() {
        return Process.myUid() + 1;
    }

    /** The stand-in, calling out under the contacts provider's uid. */
    public static class Provider extends ContactsProvider {
        @Override
        protected Cursor queryDirectoryProvider(Uri uri, String[] projection) {
            ShadowBinder.CallingIdentity previous = ShadowBinder.setCallingIdentityForCurrentThread(
                    ShadowBinder.CallingIdentity.newBuilder().setUid(uid())
                            .setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build());
            try {
                return super.queryDirectoryProvider(uri, projection);
            } finally {
                ShadowBinder.setCallingIdentityForCurrentThread(previous);
            }
        }
    }
}
