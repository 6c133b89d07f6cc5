/*
 * Holds one row of the recipient list: either a selectable person with address, ids, contact URI
 * and photo, or a header carrying only its text. Factories pick the entry type and, for person
 * rows from searches, which text is shown as the name. Every field is final except photoBytes,
 * which a background photo task may set while views read it, so its accessors are synchronized.
 */
package com.android.email.chips;

import android.net.Uri;
import android.text.TextUtils;

public class AsusRecipientEntry {
    private final boolean isDefault;
    private final Uri contactUri;
    private final long contactId;
    private final int emailType;
    private final long dataId;
    private final String label;
    private final String mDisplayName;
    private final String email;
    private final Uri photoUri;
    private byte[] photoBytes;
    private final boolean highlighted;
    private final int entryType;

    /**
     * This is the header constructor: only the type and the text are set, ids are -1, there is no
     * address, and highlighted is true.
     */
    private AsusRecipientEntry(int entryType, String displayName) {
        this.entryType = entryType;
        this.mDisplayName = displayName;
        this.email = null;
        this.emailType = -1;
        this.label = null;
        this.dataId = -1;
        this.contactId = -1;
        this.contactUri = null;
        this.photoBytes = null;
        this.isDefault = false;
        this.highlighted = true;
        this.photoUri = null;
    }

    private AsusRecipientEntry(int entryType, String displayName, String emailAddress,
            int emailType, String emailLabel, long dataId, long contactId,
            Uri contactUri, Uri photoUri, boolean isDefaultEmail) {
        this.entryType = entryType;
        this.mDisplayName = displayName;
        this.email = emailAddress;
        this.emailType = emailType;
        this.label = emailLabel;
        this.dataId = dataId;
        this.contactId = contactId;
        this.contactUri = contactUri;
        this.photoBytes = null;
        this.isDefault = false; // Currently isDefault is not yet used.
        this.highlighted = isDefaultEmail;
        this.photoUri = photoUri;
    }
    
    
    /**
     * contactUriString is parsed into the contact URI when non-null, and the shown name is picked
     * by chooseDisplayName from directoryType.
     */
    public static AsusRecipientEntry createEntry(String displayName, int directoryType,
            String emailAddress, int emailType, String emailLabel, long dataId, long contactId,
            String contactUriString, Uri photoUri, boolean isDefaultEmail) {
        Uri lookupUri = (contactUriString == null) ? null : Uri.parse(contactUriString);
        return new AsusRecipientEntry(AsusRecipientEntry.ENTRY_TYPE_PERSON,
                chooseDisplayName(directoryType, displayName, emailAddress), emailAddress,
                emailType, emailLabel, dataId, contactId,
                lookupUri, photoUri, isDefaultEmail);
    }
    
    
    /**
     * Ids of -2 mark entries built from a known address rather than a query row; isSpecialId
     * recognizes them.
     */
    public static AsusRecipientEntry createFromAddress(String displayName, String emailAddress, Uri photoUri) {
        return new AsusRecipientEntry(AsusRecipientEntry.ENTRY_TYPE_PERSON,
                displayName, emailAddress,
                -1, null, -2, -2, null,
                photoUri, true);
    }
    
    // The address is shown unless a usable display name is known for this type
    private static String chooseDisplayName(int directoryType, String displayName, String emailAddress) {
        // Returns the address when directoryType is at most 20 and either non-zero or paired with
        // an empty name or the name "RSProvider". For example, type 0 with "Ann" keeps "Ann", type
        // 5 gives the address, and type 30 keeps the name.
        if ((directoryType != 0 || TextUtils.isEmpty(displayName) || displayName.equals("RSProvider"))
                && directoryType <= 20)
            return emailAddress;
        else 
            return displayName;
    }
    

    /**
     * A person row that uses the same text as both name and address, with ids of -1.
     */
    public static AsusRecipientEntry createPlaceholder(String display) {
        return new AsusRecipientEntry(AsusRecipientEntry.ENTRY_TYPE_PERSON,
                display, display, -1, null,
                -1, -1, null, null, true);
    }


    public static AsusRecipientEntry createHeader(String layout) {
        return new AsusRecipientEntry(AsusRecipientEntry.ENTRY_TYPE_HEADER, layout);
    }

    /**
     * -1 is used by headers and placeholders, -2 by entries built with createFromAddress.
     */
    public static boolean isSpecialId(long id) {
        return ((id == -1) || (id == -2));
    }

    /**
     * Synchronized with getPhotoBytes because the photo task writes from a worker thread while
     * getView reads on the UI thread.
     */
    public synchronized void setPhotoBytes(byte[] rawPhotoBytes) {
        this.photoBytes = rawPhotoBytes;
    }

    public String getDisplayName() {
        return this.mDisplayName;
    }
    /**
     * Only person rows are selectable; the adapter's isEnabled relies on this.
     */
    public boolean isSelectable() {
        return entryType == AsusRecipientEntry.ENTRY_TYPE_PERSON;
    }
    public long getDataId() {
        return dataId;
    }
    public Uri getPhotoUri() {
        return photoUri;
    }
    public int getEntryType() {
        return entryType;
    }
    public String getEmail() {
        return email;
    }
    public Uri getContactUri() {
        return contactUri;
    }
    public synchronized byte[] getPhotoBytes() {
        return photoBytes;
    }
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * These values double as the view types the adapter reports: 0 for people and 1 for headers.
     */
    private static final int ENTRY_TYPE_PERSON = 0;
    private static final int ENTRY_TYPE_HEADER = 1;
}
