/*
 * Receives clicks from the five MessageActionView buttons, one method for each button.
 */
package com.android.email.view;

public interface MessageActionView$Callback {
    void onFavoriteToggleClicked();

    void onForwardClicked();

    void onReadToggleClicked();

    void onReplyAllClicked();

    void onReplyClicked();
}
