/*
 * Marks whether a recipient chip appears while composing or while viewing mail.
 */
package com.android.email.chips;

public enum AsusChipsTextView$RecipientCallFrom
{

    CALL_FROM_COMPOSE_MAIL,
    CALL_FROM_VIEW_MAIL
}
