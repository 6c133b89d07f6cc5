/*
 * Queries, in the background, the ids of messages matching the thread selection for a given query
 * argument and id. It then hands the cursor to showNewerMessageBanner on the UI thread. The cursor
 * is closed after the banner call or on cancellation, so the banner code must not keep it.
 */
package com.android.email.activity;

import android.database.Cursor;

import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.EmailAsyncTask;

class MessageCompose$LatestMailWarningTask extends EmailAsyncTask {
    final MessageCompose compose;
    private final String queryArg;
    private final long messageId;

    public MessageCompose$LatestMailWarningTask(MessageCompose compose, String queryArg, long messageId) {
        super(compose.mAsyncTaskTracker);
        this.compose = compose;
        this.queryArg = queryArg;
        this.messageId = messageId;
    }

    @Override
	protected void onSuccess(Object result) {
        handleCursor((Cursor) result);
    }

    @Override
	protected void onCancelled(Object result) {
        if (result != null) {
            ((Cursor) result).close();
        }
    }

    protected Cursor queryLatestMail(Void... params) {
        // Selection arguments are bound in order, queryArg first and then messageId as a string,
        // and rows are sorted by THREAD_SORT_ORDER.
        return compose.getContentResolver().query(EmailContent$Message.MESSAGES_URI, MessageCompose.ID_PROJECTION, MessageCompose.THREAD_SELECTION, new String[]{queryArg, String.valueOf(messageId)}, MessageCompose.THREAD_SORT_ORDER);
    }

    @Override
	protected Object doInBackground(Object[] objects) {
        return queryLatestMail((Void[]) objects);
    }

    protected void handleCursor(Cursor cursor) {
        try {
            compose.showNewerMessageBanner(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
