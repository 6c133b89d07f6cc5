/*
 * Receives the message checker's result. A rejected check cancels the move screen; valid ids are
 * stored on the activity and start the mailbox loader, whose callbacks read them. onCreateLoader
 * builds the checker over the activity's message ids.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;

class MoveMessageToActivity$MessageCheckerCallback implements LoaderManager.LoaderCallbacks<MoveMessageToActivity$IdContainer> {
    final MoveMessageToActivity activity;

    MoveMessageToActivity$MessageCheckerCallback(MoveMessageToActivity activity) {
        this.activity = activity;
    }

    public void onMessagesChecked(Loader<MoveMessageToActivity$IdContainer> loader, MoveMessageToActivity$IdContainer container) {
        // Results arriving after the activity is destroyed are dropped, so nothing is finished or
        // loaded twice.
        if (activity.activity.isDestroyed()) {
            return;
        }

        // A -1 in either id means the checker rejected the messages or found none of them.
        if (container == null || container.mAccountId == -1 || container.mailboxId == -1) {
            // Error -- this activity was envoked with bad extras
            activity.setResult(Activity.RESULT_CANCELED, new Intent());
            activity.activity.finish();
        } else {
            // The id's are valid -- set up the activity's basic state
            activity.mAccountId = container.mAccountId;
            // This replaces the mailbox id from the launch extras with the messages' actual source
            // mailbox. The move adapter compares the chosen folder against it, and choosing this
            // same mailbox cancels the move.
            activity.mailboxId = container.mailboxId;

            // Launch the loader to get the list of mailboxes, and proceed...
            activity.getLoaderManager().initLoader(MoveMessageToActivity.LOADER_ID_MAILBOX_LOADER, null,
                    new MoveMessageToActivity$MailboxesLoaderCallbacks(activity));
        }
    }

    @Override
    public Loader<MoveMessageToActivity$IdContainer> onCreateLoader(int loaderId, Bundle args) {
        // The activity instance is passed so the checker can show toasts on it.
        return new MoveMessageToActivity$MessageChecker(activity.activity, activity.messageIds);
    }

    @Override
    public void onLoadFinished(Loader<MoveMessageToActivity$IdContainer> loader, MoveMessageToActivity$IdContainer container) {
        onMessagesChecked(loader, container);
    }

    @Override
    public void onLoaderReset(Loader<MoveMessageToActivity$IdContainer> loader) {

    }

}
