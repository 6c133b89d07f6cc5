/*
 * Loads one page of up to ten messages for the watch on a background thread and hands the rows to
 * the service. doInBackground builds the query from the shared static sort order and this task's
 * own page offset and filter flag. onPostExecute passes the cursor to handleCursor. handleCursor
 * advances the shared queryBaseIndex and forwards the rows through loadMessages, or reports an
 * empty inbox unless a next-page request is pending. It then clears nextSyncPending and closes the
 * cursor.
 */
package com.android.email.wear;

import android.content.Context;
import android.database.Cursor;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.EmailAsyncTask;

class WearEmailControllerService$QueryMailTask extends EmailAsyncTask {
    WearEmailControllerService service;
    private int pageOffset;
    private boolean useAccountFilter;
    private Context mContext;

    protected WearEmailControllerService$QueryMailTask() {
        super(null);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleCursor(((Cursor) result));
        return;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.queryMessages(((Void[]) params));
    }

    protected Cursor queryMessages(Void[] voids) {
        // LIMIT offset,10 skips pageOffset rows and takes the next ten in sortOrder; for example,
        // offset 20 returns the 21st to 30th messages.
        String allSelection = "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1) ORDER BY "
                + WearEmailControllerService.sortOrder + " LIMIT " + this.pageOffset + ",10";
        String vipSelection = EmailContent$Message.getVipSelection(this.mContext, false) + " ORDER BY "
                + WearEmailControllerService.sortOrder + " LIMIT " + this.pageOffset + ",10";
        String selection = this.useAccountFilter ? vipSelection : allSelection;
        // Selection arguments are supplied only for the filtered selection, because the unfiltered
        // text has no placeholders.
        return this.service.getContentResolver().query(EmailContent$Message.CONTENT_URI, WearEmailControllerService.messageProjection, selection, this.useAccountFilter ? EmailContent$Message.getVipSelectionArgs(this.mContext) : null, null);
    }

    protected void handleCursor(Cursor cursor) {
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // The shared offset moves past the rows just found, so the next page starts after
                // them; for example, 10 plus 4 rows gives 14.
                WearEmailControllerService.queryBaseIndex = WearEmailControllerService.queryBaseIndex + cursor.getCount();
                this.service.loadMessages(cursor);
                EmailLog.i("WearEmailControllerService", "QueryMailTask success, lastIndex:" + WearEmailControllerService.queryBaseIndex);
            } else if ((cursor == null || cursor.getCount() == 0) && !this.service.nextSyncPending) {
                this.service.sendCommandToWear2("/mails/command", "state_empty_mail");
            }
        } finally {
            // Runs on every path, including exceptions from loadMessages, so the pending flag
            // never outlives one request.
            this.service.nextSyncPending = false;
            if (cursor != null) {
                cursor.close();
            }
        }
        return;
    }
}
