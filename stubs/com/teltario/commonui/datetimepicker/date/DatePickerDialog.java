// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.datetimepicker.date.DatePickerDialog:
// a dialog fragment to pick a date; OK hands the date to the listener. The one-letter names are
// the ones its callers use: a(listener, year, month, day) makes one, a(listener) sets the listener.
package com.teltario.commonui.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        /** month is 0-based, as in Time and Calendar. */
        void a(DatePickerDialog view, int year, int month, int day);
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private OnDateSetListener mListener;
    private DatePicker mPicker;

    public DatePickerDialog() {
    }

    public static DatePickerDialog a(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY, day);
        dialog.setArguments(args);
        dialog.a(listener);
        return dialog;
    }

    public void a(OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mPicker = new DatePicker(getActivity());
        mPicker.init(state.getInt(KEY_YEAR), state.getInt(KEY_MONTH), state.getInt(KEY_DAY), null);
        return new AlertDialog.Builder(getActivity())
                .setView(mPicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPicker.clearFocus();
                        if (mListener != null) {
                            mListener.a(DatePickerDialog.this, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPicker != null) {
            outState.putInt(KEY_YEAR, mPicker.getYear());
            outState.putInt(KEY_MONTH, mPicker.getMonth());
            outState.putInt(KEY_DAY, mPicker.getDayOfMonth());
        }
    }
}
