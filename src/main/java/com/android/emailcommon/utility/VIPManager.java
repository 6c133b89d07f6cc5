/*
 * Keeps a static, process-wide map of lower-cased email addresses that belong to contacts in
 * groups titled 'VIP'. refreshVipAddresses reads the contacts provider in three chained queries,
 * from group IDs to contact IDs to email rows, and reconciles the map in place. updateVipAddresses
 * runs that refresh through UpdateVIPAddressTask, which also sets sInitialized; until that flag is
 * set, getVipAddresses refreshes on the caller's thread.
 */
package com.android.emailcommon.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.emailcommon.utility.EmailAsyncTask.Tracker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class VIPManager {
    public static final Uri VIP_GROUP_URI = Uri.parse("content://com.android.contacts/vip_group");
    private static VIPManager instance = null;
    /**
     * Static, so every VIPManager instance shares it; keys are addresses, and new entries get the
     * value -1L.
     */
    private static final ConcurrentHashMap vipAddresses = new ConcurrentHashMap();
    /**
     * Set only by UpdateVIPAddressTask after a refresh, never by a direct refreshVipAddresses
     * call.
     */
    static boolean sInitialized = false;

    public VIPManager() {
    }

    /**
     * The map is cleared and no broadcast is sent when there is no VIP group or no member rows, or
     * when the first two queries throw a SecurityException.
     */
    final void refreshVipAddresses(Context context) {
        ArrayList addressList = new ArrayList();
        HashSet oldAddressSet = new HashSet();
        ConcurrentHashMap newAddressMap = new ConcurrentHashMap();
        boolean hasVip = false;
        String groupIdsClause = "mimetype='vnd.android.cursor.item/group_membership' AND data1 IN (";

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{"_id"}, "title='VIP'", null, null);

            // Builds the ID list from every matching group, so IDs 3 and 7 give "... data1 IN (3,
            // 7)"; isLast decides where the closing parenthesis goes.
            if (cursor != null && cursor.moveToFirst()) {
                hasVip = true;
                groupIdsClause = "mimetype='vnd.android.cursor.item/group_membership' AND data1 IN (";
                do {
                    long groupId = cursor.getLong(0);
                    if (cursor.isLast()) {
                        groupIdsClause = groupIdsClause + groupId + ")";
                    } else {
                        groupIdsClause = groupIdsClause + groupId + ", ";
                    }
                } while (cursor.moveToNext());
            }
        } catch (SecurityException exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (hasVip) {
            hasVip = false;
            String contactIdsClause = "contact_id IN (";
            try {
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"}, groupIdsClause, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    hasVip = true;
                    contactIdsClause = "contact_id IN (";
                    do {
                        long contactId = cursor.getLong(0);
                        if (cursor.isLast()) {
                            contactIdsClause = contactIdsClause + contactId + ")";
                        } else {
                            contactIdsClause = contactIdsClause + contactId + ", ";
                        }
                    } while (cursor.moveToNext());
                }
            } catch (SecurityException exception) {
                hasVip = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (hasVip) {
                try {
                    cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{"data1"}, contactIdsClause, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String address = cursor.getString(0);
                            if (!TextUtils.isEmpty(address)) {
                                address = address.toLowerCase(Locale.US);
                                addressList.add(address);
                                // Addresses already in the map go to oldAddressSet and keep their
                                // stored value; unseen ones go to newAddressMap with -1L.
                                if (!vipAddresses.containsKey(address)) {
                                    newAddressMap.put(address, -1L);
                                } else {
                                    oldAddressSet.add(address);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Removes keys not found in this refresh before adding new ones. For a map {a, b}
                // and rows {b, c}, a is removed, b keeps its value and c is added.
                Enumeration enumeration = vipAddresses.keys();
                while (enumeration.hasMoreElements()) {
                    String address = (String) enumeration.nextElement();
                    if (!oldAddressSet.contains(address)) {
                        vipAddresses.remove(address);
                    }
                }

                vipAddresses.putAll(newAddressMap);
                // Sent after each refresh that found VIP contacts, even if the set of addresses
                // didn't change.
                Intent intent = new Intent("com.teltario.email.MESSAGE_LIST_DATASET_CHANGED");
                context.sendBroadcast(intent);
            } else {
                vipAddresses.clear();
            }
        } else {
            vipAddresses.clear();
        }
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static VIPManager getInstance() {
        if (instance == null) {
            instance = new VIPManager();
        }
        return instance;
    }

    public void updateVipAddresses(Context context, Tracker tracker) {
        Void numArray[] = new Void[0];
        (new UpdateVIPAddressTask(this, context, tracker)).execute(numArray);
    }

    /**
     * Runs a full synchronous refresh on every call until sInitialized is set, then returns the
     * live shared map.
     */
    public ConcurrentHashMap getVipAddresses(Context context) {
        if (!sInitialized) {
            refreshVipAddresses(context);
        }
        return vipAddresses;
    }

    @Deprecated
    public ConcurrentHashMap getVipAddressMap() {
        return vipAddresses;
    }

    public int getVipCount() {
        return vipAddresses == null ? 0 : vipAddresses.size();
    }
}
