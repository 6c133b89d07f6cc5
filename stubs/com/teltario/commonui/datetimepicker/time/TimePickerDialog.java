// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.datetimepicker.time.TimePickerDialog:
// a dialog fragment to pick an hour and minute; OK hands them to the listener. The one-letter names
// are the ones its callers use: a(listener, hour, minute, is24Hour) makes one, a(listener) sets the
// listener.
package com.teltario.commonui.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {
    public interface OnTimeSetListener {
        void a(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private static final String KEY_HOUR = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_24_HOUR = "is_24_hour_view";

    private OnTimeSetListener mListener;
    private RadialPickerLayout mLayout;

    public TimePickerDialog() {
    }

    public static TimePickerDialog a(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        args.putBoolean(KEY_24_HOUR, is24HourMode);
        dialog.setArguments(args);
        dialog.a(listener);
        return dialog;
    }

    public void a(OnTimeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mLayout = new RadialPickerLayout(getActivity());
        mLayout.mPicker.setIs24HourView(state.getBoolean(KEY_24_HOUR));
        mLayout.mPicker.setHour(state.getInt(KEY_HOUR));
        mLayout.mPicker.setMinute(state.getInt(KEY_MINUTE));
        return new AlertDialog.Builder(getActivity())
                .setView(mLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.a(mLayout, mLayout.mPicker.getHour(), mLayout.mPicker.getMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mLayout != null) {
            outState.putInt(KEY_HOUR, mLayout.mPicker.getHour());
            outState.putInt(KEY_MINUTE, mLayout.mPicker.getMinute());
            outState.putBoolean(KEY_24_HOUR, mLayout.mPicker.is24HourView());
        }
    }
}
