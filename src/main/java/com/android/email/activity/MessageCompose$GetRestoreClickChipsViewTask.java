/*
 * Finds, off the UI thread, the chip view in the To, CC or BCC layout whose tag equals the compose
 * screen's active chip entry. On success it stores that view as the active chip view and replays
 * the saved recipient action on it. The layout is chosen from the saved clicked-chip type name, so
 * both that name and the entry must be set before the task runs.
 */
package com.android.email.activity;

import android.view.View;

import com.android.email.chips.AsusChipsTextView;
import com.android.email.chips.AsusChipsTextView$RecipientType;
import com.android.email.chips.ChipsActionDialog$RecipientAction;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.EmailAsyncTask.Tracker;

class MessageCompose$GetRestoreClickChipsViewTask extends EmailAsyncTask {
    final MessageCompose compose;
    private ChipsActionDialog$RecipientAction action;

    public MessageCompose$GetRestoreClickChipsViewTask(MessageCompose compose, EmailAsyncTask.Tracker tracker, ChipsActionDialog$RecipientAction action) {
        super(tracker);
        this.compose = compose;
        this.action = action;
    }

    @Override
	protected void onSuccess(Object result) {
        onChipsViewReady((View) result);
    }

    protected void onChipsViewReady(View view) {
        EmailLog.w("MessageCompose", "GetRestoreClickChipsViewTask AsyncTask onSuccess");
        compose.mActiveChipView = (AsusChipsTextView) view;
        compose.onActionSelected(action);
    }

    protected View findChipsView(Void... params) {
        EmailLog.w("MessageCompose", "GetRestoreClickChipsViewTask AsyncTask doInBackground");
        // Without both saved values there is nothing to look up, and the null result is then
        // stored as the active view by onChipsViewReady.
        if (compose.mActiveChipEntry != null && compose.mClickedChipType != null) {
            // valueOf throws IllegalArgumentException if the saved name matches no RecipientType
            // constant.
            AsusChipsTextView$RecipientType type = AsusChipsTextView$RecipientType.valueOf(compose.mClickedChipType);
            switch (type) {
                case RECIPIENT_TO:
                    return (AsusChipsTextView) compose.mToLayout.findViewWithTag(compose.mActiveChipEntry);
                case RECIPIENT_CC:
                    return (AsusChipsTextView) compose.mCcLayout.findViewWithTag(compose.mActiveChipEntry);
                case RECIPIENT_BCC:
                    return (AsusChipsTextView) compose.mBccLayout.findViewWithTag(compose.mActiveChipEntry);
                default:
                    break;
            }
        }
        return null;
    }

    @Override
	protected Object doInBackground(Object[] objects) {
        return findChipsView((Void[]) objects);
    }
}
