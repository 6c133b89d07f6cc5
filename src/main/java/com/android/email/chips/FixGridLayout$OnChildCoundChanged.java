/*
 * Called by the grid when it gains its first child or is about to lose its last one.
 */
package com.android.email.chips;

import android.view.View;

public interface FixGridLayout$OnChildCoundChanged {
    void onChildRemoved(View view);

    void onChildAdded(View view);
}
