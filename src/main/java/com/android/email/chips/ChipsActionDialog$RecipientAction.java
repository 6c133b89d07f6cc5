/*
 * Lists every action a recipient dialog row can carry; items parcel it as a Serializable, and a
 * tap records it in Preferences before forwarding it to the host.
 */
package com.android.email.chips;

public enum ChipsActionDialog$RecipientAction
{
    ACTION_SEND_MESSAGE,         ACTION_REMOVE_ITEM,         ACTION_EDIT_ITEM,         ACTION_VIEW_CONTACT,         ACTION_CREATE_CONTACT,         ACTION_ADD_TO_CONTACT,         ACTION_ADD_TO_GROUP,         ACTION_ADD_TO_VIP,         ACTION_MOVE_TO_TO,         ACTION_MOVE_TO_CC,         ACTION_MOVE_TO_BCC,         ACTION_COPY,         ACTION_VIEW_GAL_CONTACTS,         ACTION_ADD_IN_CONTACT_TO_VIP,         ACTION_VIEW_GAL_CONTACT_CARD
}
