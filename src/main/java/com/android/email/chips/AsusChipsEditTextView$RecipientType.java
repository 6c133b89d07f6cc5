/*
 * Which address header, To, Cc or Bcc, a recipient field fills.
 */
package com.android.email.chips;

public enum AsusChipsEditTextView$RecipientType
{

    RECIPIENT_TO, RECIPIENT_CC, RECIPIENT_BCC
}
