package com.android.email.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress dialog that is not dismissed by the back key.
 * It can still be closed by calling dismiss().
 */
public class NonCancelableProgressDialog extends ProgressDialog {

    /**
     * Back presses are ignored; callers close this dialog with dismiss().
     */
    public NonCancelableProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Display a new ProgressDialog with title and message
     * @param context Context used to create dialog
     * @param title Title used for progress dialog
     * @param message Message to be displayed
     * @return ProgressDialog
     */
    public static NonCancelableProgressDialog showProgress(Context context, CharSequence title,
            CharSequence message) {
        // The result is determinate and not cancelable, with no cancel listener.
        return showIndeterminateProgress(context, title, message, false);
    }

    /**
     * Display a new ProgressDialog with title and message
     * @param context Context used to create dialog
     * @param title Title used for progress dialog
     * @param message Message to be displayed
     * @param indeterminate Whether the progress is indeterminate or not
     * @return ProgressDialog
     */
    public static NonCancelableProgressDialog showIndeterminateProgress(final Context context,
            final CharSequence title, final CharSequence message, final boolean indeterminate) {
        // Not cancelable, with no cancel listener.
        return createAndShowProgress(context, title, message, indeterminate, false, null);
    }

    /**
     * Display a new ProgressDialog
     * @param context Context used to create dialog
     * @param title Title used for progress dialog
     * @param message Message to be displayed
     * @param indeterminate Whether the progress is indeterminate or not
     * @param cancelable Whether the dialog is cancelable
     * @param listener of cancel
     * @return ProgressDialog
     */
    public static NonCancelableProgressDialog createAndShowProgress(final Context context,
            final CharSequence title, final CharSequence message, final boolean indeterminate,
            final boolean cancelable, final DialogInterface.OnCancelListener listener) {
        // show() is called here, so callers must be on the UI thread. The listener may be null.
        final NonCancelableProgressDialog dialog = new NonCancelableProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }
}
