// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.datetimepicker.time.RadialPickerLayout:
// the time picker face of a TimePickerDialog, handed to its listener; here it holds the platform's
// TimePicker.
package com.teltario.commonui.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    final TimePicker mPicker;

    public RadialPickerLayout(Context context) {
        super(context);
        mPicker = new TimePicker(context);
        addView(mPicker);
    }
}
