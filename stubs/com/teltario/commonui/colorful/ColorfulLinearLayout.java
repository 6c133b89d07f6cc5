// Stand-in for the maker's shared UI library (commonui), com.teltario.commonui.colorful.ColorfulLinearLayout:
// the vertical layout that a screen's content is inflated into under its coloured status-bar strip.
package com.teltario.commonui.colorful;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ColorfulLinearLayout extends LinearLayout {
    public ColorfulLinearLayout(Context context) {
        this(context, null);
    }

    public ColorfulLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
