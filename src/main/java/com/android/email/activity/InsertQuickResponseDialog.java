package com.android.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.QuickResponse;

/**
 * Lists the account's quick responses; the one picked is inserted at the cursor by the caller
 * (the target fragment when one is given, else the activity).
 */
public class InsertQuickResponseDialog extends DialogFragment {
    private static final String ACCOUNT_KEY = "account";

    private Cursor mCursor;

    public interface Callback {
        void insertTextAtCursor(CharSequence text);
    }

    public static InsertQuickResponseDialog newInstance(Fragment callbackFragment, Account account) {
        InsertQuickResponseDialog dialog = new InsertQuickResponseDialog();
        if (callbackFragment != null) {
            dialog.setTargetFragment(callbackFragment, 0);
        }
        Bundle args = new Bundle();
        args.putLong(ACCOUNT_KEY, account.mId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long accountId = getArguments().getLong(ACCOUNT_KEY);
        final Cursor cursor = getActivity().getContentResolver().query(QuickResponse.CONTENT_URI,
                QuickResponse.CONTENT_PROJECTION, "accountKey=?", new String[] {Long.toString(accountId)}, null);
        mCursor = cursor;
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1, cursor, new String[] {"quickResponse"},
                new int[] {android.R.id.text1}, 0);
        return new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, (dialog, which) -> {
                    Cursor c = (Cursor) adapter.getItem(which);
                    getCallback().insertTextAtCursor(
                            c.getString(QuickResponse.CONTENT_QUICK_RESPONSE_COLUMN));
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    private Callback getCallback() {
        Fragment target = getTargetFragment();
        return target instanceof Callback ? (Callback) target : (Callback) getActivity();
    }
}
