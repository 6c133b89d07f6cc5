/*
 * Holds the one-column projection read by the photo task, whose blob is read at index 0.
 */
package com.android.email.chips;

class AsusRecipientAdapter$PhotoQuery
{
    private AsusRecipientAdapter$PhotoQuery()
    {
    }

    public static final String[] projection = { "data15" };

}
