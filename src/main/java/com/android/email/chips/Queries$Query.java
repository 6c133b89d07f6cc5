package com.android.email.chips;

import android.net.Uri;

/**
 * A contacts filter URI (the typed text is appended to it) with the columns to read.
 */
class Queries$Query {
    private final String[] mProjection;
    private final Uri mContentFilterUri;

    Queries$Query(String[] projection, Uri contentFilterUri) {
        mProjection = projection;
        mContentFilterUri = contentFilterUri;
    }

    public String[] getProjection() {
        return mProjection;
    }

    public Uri getContentFilterUri() {
        return mContentFilterUri;
    }
}
