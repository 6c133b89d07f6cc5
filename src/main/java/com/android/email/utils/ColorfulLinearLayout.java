package com.android.email.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The vertical layout that holds a screen's content under the coloured status bar strip.
 */
public class ColorfulLinearLayout extends LinearLayout {
    public ColorfulLinearLayout(Context context) {
        this(context, null);
    }

    public ColorfulLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
