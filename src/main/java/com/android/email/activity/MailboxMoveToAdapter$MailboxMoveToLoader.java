/*
 * Cursor loader for a move-to folder list whose columns and sort order follow the account's
 * protocol.
 */
package com.android.email.activity;

import android.database.Cursor;

import com.android.email.data.ThrottlingCursorLoader;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.Utility$CloseTraceCursorWrapper;

class MailboxMoveToAdapter$MailboxMoveToLoader extends ThrottlingCursorLoader {
    private long mAccountId;

    @Override
    public Cursor loadInBackground() {
        String protocol = Account.getProtocol(this.getContext(), mAccountId);
        if("eas".equals(protocol)) {
            this.setProjection(MailboxMoveToAdapter.displayNameProjection);
            // Type 0 sorts first, type 7 second and every other type after them, then by name;
            // types 5, 7, 0 come out as 0, 7, 5.
            this.setSortOrder("CASE type WHEN 0 THEN 0 WHEN 7 THEN 1 ELSE 10 END, displayName");
        } else {
            this.setProjection(MailboxMoveToAdapter.serverIdProjection);
            this.setSortOrder("CASE type WHEN 0 THEN 0 WHEN 7 THEN 1 ELSE 10 END, serverId");
        }
        // The cursor is wrapped before it is handed back to the loader's caller.
        return Utility$CloseTraceCursorWrapper.wrap(super.loadInBackground());
    }

    protected MailboxMoveToAdapter$MailboxMoveToLoader() {
        super(null, null, null, null, null, null);
    }
}
