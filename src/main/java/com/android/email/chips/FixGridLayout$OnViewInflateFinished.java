/*
 * Receives, after each measure pass, whether a child failed to fit.
 */
package com.android.email.chips;

public interface FixGridLayout$OnViewInflateFinished {
    void onInflateFinished(boolean z);
}
