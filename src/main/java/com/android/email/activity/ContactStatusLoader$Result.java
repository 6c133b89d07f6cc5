package com.android.email.activity;

import android.graphics.Bitmap;

/**
 * A contact found for an email address: its photo, null when none.
 */
public class ContactStatusLoader$Result {
    public final Bitmap mPhoto;

    public ContactStatusLoader$Result(Bitmap photo) {
        mPhoto = photo;
    }
}
