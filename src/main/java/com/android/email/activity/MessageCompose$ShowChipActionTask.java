/*
 * Builds a ChipsActionDialog for a tapped recipient chip in doInBackground, using the compose
 * screen's GAL lookup table, then shows it on the UI thread in onPostExecute. The first Context
 * passed to execute is the one the actions are built with, so execute needs at least one.
 */
package com.android.email.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.android.email.chips.AsusChipsTextView;
import com.android.email.chips.AsusChipsTextView$RecipientCallFrom;
import com.android.email.chips.AsusChipsTextView$RecipientType;
import com.android.email.chips.ChipsActionDialog;

/**
 * Builds the action list of a tapped chip (which needs a contacts lookup) off the UI thread,
 * then shows it.
 */
class MessageCompose$ShowChipActionTask extends AsyncTask<Context, Void, ChipsActionDialog> {
    final MessageCompose compose;
    private final AsusChipsTextView chipView;
    private final AsusChipsTextView$RecipientType type;

    MessageCompose$ShowChipActionTask(MessageCompose compose, AsusChipsTextView chipView,
            AsusChipsTextView$RecipientType type) {
        this.compose = compose;
        this.chipView = chipView;
        this.type = type;
    }

    @Override
    protected ChipsActionDialog doInBackground(Context... contexts) {
        ChipsActionDialog dialog = ChipsActionDialog.newInstance(chipView.getChipsEntry(), type,
                AsusChipsTextView$RecipientCallFrom.CALL_FROM_COMPOSE_MAIL, compose.mGalLookupTable);
        // restoreState runs on the dialog's arguments before initActions, the same order the
        // message view uses for its sender chip.
        dialog.restoreState(dialog.getArguments());
        dialog.initActions(contexts[0]);
        return dialog;
    }

    @Override
    protected void onPostExecute(ChipsActionDialog dialog) {
        // A finishing or destroyed screen can't show the dialog on its fragment manager, so the
        // chip action is reported as cancelled instead.
        if (compose.isFinishing() || compose.isDestroyed()) {
            compose.onActionCancelled();
            return;
        }
        dialog.show(compose.getFragmentManager(), "dialogChipAction");
    }
}
