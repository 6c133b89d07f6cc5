package com.android.email.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The vertical layout that holds a screen's content under the coloured status bar strip, as the
 * shared UI library's ColorfulLinearLayout lays it out.
 */
public class ColorfulLinearLayout extends com.teltario.commonui.colorful.ColorfulLinearLayout {
    public ColorfulLinearLayout(Context context) {
        this(context, null);
    }

    public ColorfulLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
