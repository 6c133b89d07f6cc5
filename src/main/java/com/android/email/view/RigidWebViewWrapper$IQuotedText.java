/*
 * Told, when a message page finishes, whether its quoted history was cut off.
 */
package com.android.email.view;

public interface RigidWebViewWrapper$IQuotedText
{
    void onQuotedTextChanged(boolean hasQuotedText);
}
