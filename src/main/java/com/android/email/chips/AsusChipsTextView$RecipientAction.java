/*
 * Actions a recipient chip may offer: sending, removing, editing, contact handling and moving
 * between To, Cc and Bcc.
 */
package com.android.email.chips;

public enum AsusChipsTextView$RecipientAction
{
    ACTION_SEND_MESSAGE, 
    ACTION_REMOVE_ITEM, 
    ACTION_EDIT_ITEM, 
    ACTION_VIEW_CONTACT, 
    ACTION_CREATE_CONTACT, 
    ACTION_ADD_TO_CONTACT, 
    ACTION_ADD_TO_GROUP, 
    ACTION_MOVE_TO_TO, 
    ACTION_MOVE_TO_CC, 
    ACTION_MOVE_TO_BCC
}
