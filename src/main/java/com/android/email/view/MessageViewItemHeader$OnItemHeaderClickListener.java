/*
 * Callback that MessageViewItemHeader calls on a single tap, passing the header view.
 */
package com.android.email.view;

import android.view.View;

public interface MessageViewItemHeader$OnItemHeaderClickListener {
    void onItemHeaderClick(View view);
}
