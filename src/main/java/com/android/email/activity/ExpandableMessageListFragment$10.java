/*
 * Decides which actions the long-press dialog offers for a message row, then opens it. The row's
 * compact and expanded state, the mailbox type, search mode, account kind and DoItLaterHelper
 * support each add bits to one flags int through the MessageLongPressDialogFragment helpers. The
 * press is consumed only when the dialog is shown.
 */
package com.android.email.activity;

import android.view.View;
import android.widget.AdapterView;

import com.android.email.MessageListContext;
import com.teltario.laterhandle.DoItLaterHelper;

/** Shows the long-press dialog with the options that fit the pressed message. */
class ExpandableMessageListFragment$10 implements AdapterView.OnItemLongClickListener {
    final ExpandableMessageListFragment fragment;

	ExpandableMessageListFragment$10(ExpandableMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {

        // Any other view type is not handled, and returning false leaves the long press
        // unconsumed.
        if(!(view instanceof MessageListItemV2)){

        	return false;
		}
        boolean ret = false;
        MessageListItemV2 item = (MessageListItemV2)view;
        MessageListContext listContext = this.fragment.getListContext();
  
        // Only compact rows or collapsed rows get the dialog. A non-compact expanded row falls
        // through and returns false.
        if(item.isCompact() || !item.isExpanded()) {

            int messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit1(0);
            // Each test joins a mailbox-type check with a list mailbox id check, and either side
            // alone is enough. The trash case holds when the loaded mailbox has type 3, or, even
            // with no mailbox loaded, when the list's mailbox id is -5. Drafts likewise use type 4
            // or id -6.
            boolean isTrashMailbox = this.fragment.mMailbox != null && this.fragment.mMailbox.mType == 3 || listContext.getMailboxId() == -5L;
            boolean isDraftMailbox = this.fragment.mMailbox != null && this.fragment.mMailbox.mType == 4 || listContext.getMailboxId() == -6L;
            boolean isArchiveBox = this.fragment.mMailbox != null && this.fragment.mMailbox.mType == 5;
            boolean isSearch = listContext.isSearch();

	        // The withBit1 flag goes on every dialog; the withBit2 flag is added only when the
	        // fragment's mCanCompose is set.
	        if (this.fragment.mCanCompose) {
	            messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit2(messageLongPressVisibilityFlags);
	        }
            
            // In trash and draft lists the dialog keeps just those two flags, since none of the
            // flags below are added there.
            if(!isTrashMailbox && !isDraftMailbox) 
            {
            	// Exactly one of bit 8 and bit 4 is set, chosen by the read state. Likewise, the
            	// flag state picks one of bit 16 and bit 32.
            	if(item.isRead())
  	            {
                    messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit8(messageLongPressVisibilityFlags);
                } 
            	else 
                {
                    messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit4(messageLongPressVisibilityFlags);
                }

                if(item.getFlagState() == 0) {
                    messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit16(messageLongPressVisibilityFlags);
                }
                else {
                    messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit32(messageLongPressVisibilityFlags);
                }

                if(!isTrashMailbox) {
                    messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBits64To256(messageLongPressVisibilityFlags);
                }

                if(DoItLaterHelper.isSupported(this.fragment.mActivity)) {
                    messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit1024(messageLongPressVisibilityFlags);
                }

                // Inside this branch the test is true only for a non-compact, collapsed row.
                if(!item.isCompact() && !item.isExpanded())
                {
                	  messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit2048(messageLongPressVisibilityFlags);
                }

	            // The withBit512 flag is left out for archive mailboxes, search results and
	            // combined-account lists.
	            if(!isArchiveBox && !isSearch && !this.fragment.isCombinedAccount()) {
			    	messageLongPressVisibilityFlags = MessageLongPressDialogFragment.withBit512(messageLongPressVisibilityFlags);
	            }
            } 

            fragment.showLongPressDialog(item.getChildIds(), item.getMessageId(), item.getSubject(), messageLongPressVisibilityFlags);
            ret = true;
        }
        return ret;
    }


}
