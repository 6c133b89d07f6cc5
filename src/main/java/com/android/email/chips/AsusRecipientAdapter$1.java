/*
 * Loads one contact photo off the main thread. It queries photoUri for the single photo column,
 * stores the blob on entry, then posts a runnable to the adapter's handler, which caches the photo
 * and refreshes the list. photoUri, entry and adapter must be set before the task is executed.
 */
package com.android.email.chips;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

class AsusRecipientAdapter$1 extends AsyncTask<Void, Void, Void>
{
    Uri photoUri;
    AsusRecipientEntry entry;
    AsusRecipientAdapter adapter;

    @Override
    protected Void doInBackground(Void[] params)
    {
        Cursor cursor = adapter.mContentResolver.query(this.photoUri, AsusRecipientAdapter$PhotoQuery.projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The bytes are stored on the entry even when null; only the posted runnable
                    // checks for empty data.
                    byte[] photoBytes = cursor.getBlob(0);
                    entry.setPhotoBytes(photoBytes);
                    adapter.mHandler.post(new AsusRecipientAdapter$1$1(this, photoBytes));
                }
            } finally {
                cursor.close();
            }
        }
        
        return null;
    }
}
