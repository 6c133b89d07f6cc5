/*
 * Posted by ExpandableMessageListFragment$12 to the UI thread, it hides the floating button only
 * if the fragment's mScrollState is 0 when it runs.
 */
package com.android.email.activity;

import com.android.email.utils.EmailLog;

class ExpandableMessageListFragment$12$1 implements Runnable {
    final ExpandableMessageListFragment$12 parent;

    ExpandableMessageListFragment$12$1(ExpandableMessageListFragment$12 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try{
            if(this.parent.fragment.mScrollState == 0) {
                this.parent.fragment.floatingActionButton.hideFab();
            }
        }
        catch(Exception e){
            // Any exception from the check or the hide is logged here and not rethrown.
            EmailLog.d("MailClient", "RuntimeException from MailClient ExpandableMessageListFragment");
        }
    }
}
