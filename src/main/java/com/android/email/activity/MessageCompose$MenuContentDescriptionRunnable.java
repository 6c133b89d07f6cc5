package com.android.email.activity;

import android.view.View;
import android.view.ViewGroup;

/**
 * Once the action bar has laid out the menu, gives the save item's view its spoken description.
 */
class MessageCompose$MenuContentDescriptionRunnable implements Runnable {
    final MessageCompose compose;
    private final ViewGroup root;
    private final String description;

    MessageCompose$MenuContentDescriptionRunnable(MessageCompose compose, ViewGroup root,
            String description) {
        this.compose = compose;
        this.root = root;
        this.description = description;
    }

    @Override
    public void run() {
        View saveItem = root.findViewById(2131755579);
        if (saveItem != null) {
            saveItem.setContentDescription(description);
        }
    }
}
