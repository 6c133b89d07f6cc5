/*
 * Relays RefreshManager events to AsusWidgetRefreshService. It ignores progress reports, and after
 * an error it ends the widget refresh only once isRefreshing finds no mailbox still refreshing.
 */
package com.android.email.service;

import com.android.email.RefreshManager$Listener;
import com.android.emailcommon.mail.MessagingException;

class AsusWidgetRefreshService$RefreshListener implements RefreshManager$Listener {
    final AsusWidgetRefreshService service;

    AsusWidgetRefreshService$RefreshListener(AsusWidgetRefreshService adp) {
        this.service = adp;
    }

    @Override
    public void onRefreshStatus(long accountId, long mailboxId, String progress) {
    }

    @Override
    public void onRefreshError(long accountId, long mailboxId, MessagingException me) {
        if (!this.service.isRefreshing()) {
            this.service.stopWidgetRefresh();
        }
    }
}
