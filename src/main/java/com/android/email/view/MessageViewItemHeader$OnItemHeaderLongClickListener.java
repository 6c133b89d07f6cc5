/*
 * Callback that MessageViewItemHeader calls on a long press, passing the header view.
 */
package com.android.email.view;

import android.view.View;

public interface MessageViewItemHeader$OnItemHeaderLongClickListener {
    void onItemHeaderLongClick(View view);
}
