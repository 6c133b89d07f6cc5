/*
 * Address header, To, Cc or Bcc, that a recipient chip belongs to.
 */
package com.android.email.chips;

public enum AsusChipsTextView$RecipientType
{

    RECIPIENT_TO, RECIPIENT_CC, RECIPIENT_BCC
}
