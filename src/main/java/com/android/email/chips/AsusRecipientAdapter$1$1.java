/*
 * Runs on the adapter's handler thread after a photo load. It caches non-empty photo bytes under
 * the photo URI and refreshes the list so that rows redraw with the new image.
 */
package com.android.email.chips;

class AsusRecipientAdapter$1$1 implements Runnable
{
    final AsusRecipientAdapter$1 task;
    final byte[] photoBytes;

    AsusRecipientAdapter$1$1(AsusRecipientAdapter$1 task, byte[] photoBytes)
    {
        this.task = task;
        this.photoBytes = photoBytes;
    }

    @Override
    public void run() {
        if ((this.photoBytes != null) && (this.photoBytes.length > 0)){
            task.adapter.photoCache.put(task.photoUri, this.photoBytes);
            task.adapter.notifyDataSetChanged();
        }
    }
}
