/*
 * LIFO store of pending thumbnail requests, with a parallel path stack pushed and popped in step.
 * It has no locking of its own. Every caller holds the owner's mLock.
 */
package com.android.email.activity;

import java.util.Stack;

class AttachmentItemIcon$WaitingStack {
    private Stack icons;
    private Stack paths;

    AttachmentItemIcon$WaitingStack() {
        icons = new Stack();
        paths = new Stack();
    }

    public void push(AttachmentItemIcon$Icon icon) {
        paths.push(icon.file.getAbsolutePath());
        icons.push(icon);
    }

    public AttachmentItemIcon$Icon pop() {
        paths.pop();
        return (AttachmentItemIcon$Icon) icons.pop();
    }

    public boolean empty() {
        return icons.empty();
    }
}
