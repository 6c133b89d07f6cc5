package com.android.email.activity;

/**
 * Told when the panes of a ThreePaneLayout open or close.
 */
public interface ThreePaneLayout$Callback {
    /** @param previousState the pane flags before the change (ThreePaneLayout.getPaneFlags) */
    void onPaneStateChanged(int previousState);
}
