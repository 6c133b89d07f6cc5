/*
 * Counts, in the background, the quick responses whose accountKey is the current account's id, and
 * reports on the UI thread whether any exist. The Object-typed doInBackground forwards to the
 * typed overload, and onSuccess unboxes the result.
 */
package com.android.email.activity;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.QuickResponse;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.EmailAsyncTask.Tracker;

class MessageCompose$QuickResponseChecker extends EmailAsyncTask {
    final MessageCompose compose;

    public MessageCompose$QuickResponseChecker(MessageCompose compose, EmailAsyncTask.Tracker tracker) {
        super(tracker);
        this.compose = compose;
    }

    protected void onResultReceived(Boolean result) {
        compose.setQuickResponsesAvailable(result.booleanValue());
    }

    @Override
	protected void onSuccess(Object result) {
        onResultReceived((Boolean) result);
    }

    protected Boolean doInBackground(Void... params) {
        // mAccount must be set before the task runs, because its id is bound as the only selection
        // argument.
        return EmailContent.count(compose, QuickResponse.CONTENT_URI, "accountKey=?", new String[]{Long.toString(compose.mAccount.mId)}) > 0;
    }

    @Override
	protected Object doInBackground(Object[] objects) {
        return doInBackground((Void[]) objects);
    }
}
