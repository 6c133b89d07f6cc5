/*
 * ListPopupWindow whose background drawable is loaded from a resource in the constructor. The
 * drawable's top and bottom padding are read once and kept in final fields for the two getters.
 * The prompt position is set to 1, which ListPopupWindow defines as POSITION_PROMPT_BELOW.
 */
package com.android.email.activity;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ListPopupWindow;

class ExpandableMessageListFragment$AirListPopWindow extends ListPopupWindow {
    private final int paddingBottom;
    private final int paddingTop;

    final ExpandableMessageListFragment fragment;

    public ExpandableMessageListFragment$AirListPopWindow(ExpandableMessageListFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
        Drawable back = this.fragment.getResources().getDrawable(2130837509);
        Rect temp = new Rect();
        // getPadding fills temp with the drawable's padding, and only the top and bottom edges are
        // kept.
        back.getPadding(temp);
        this.paddingTop = temp.top;
        this.paddingBottom = temp.bottom;
        this.setPromptPosition(1);
        this.setBackgroundDrawable(back);
    }

    public int getPaddingBottom() {
        return this.paddingBottom;
    }

    public int getPaddingTop() {
        return this.paddingTop;
    }
}
