/*
 * Tells whether recipients appear while composing or while viewing mail.
 */
package com.android.email.chips;

public enum AsusChipsEditTextView$RecipientCallFrom
{

    CALL_FROM_COMPOSE_MAIL, CALL_FROM_VIEW_MAIL
}
