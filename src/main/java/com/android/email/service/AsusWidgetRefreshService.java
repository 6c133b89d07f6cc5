/*
 * Runs a widget-triggered mail refresh. Each start reads account and mailbox ids from the intent,
 * launches a WidgetRefreshTask and broadcasts a check-state intent saying refreshing began. The
 * service stays until stopWidgetRefresh runs, after a refresh error once isRefreshing finds
 * nothing refreshing, or on a force-stop broadcast. That call broadcasts the end with a second
 * check-state intent and stops the service.
 */
package com.android.email.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.email.RefreshManager;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.HashSet;
import java.util.Iterator;

public class AsusWidgetRefreshService extends Service {
    final EmailAsyncTask.Tracker asyncTracker = new EmailAsyncTask.Tracker();
    private long mAccountId;
    private long mailboxId;
    private AsusWidgetRefreshService$RefreshListener refreshListener = new AsusWidgetRefreshService$RefreshListener(this);
    private RefreshManager refreshManager;
    private AsusWidgetRefreshService$WidgetRefershServiceStateReceiver stateReceiver;

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start with an intent launches a refresh task and broadcasts that refreshing began. The
     * first also listens for refresh errors and force-stop broadcasts. A null intent does none of
     * this.
     */
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        if (aIntent != null) {
            this.refreshManager = RefreshManager.getInstance(this);
            this.mAccountId = aIntent.getLongExtra("account_id", 1152921504606846976L);
            this.mailboxId = aIntent.getLongExtra("mailbox_id", -2);
            new AsusWidgetRefreshService$WidgetRefreshTask(this.asyncTracker, this, this.mAccountId, this.mailboxId).execute(new Void[0]);
            Intent serviceBegin = new Intent();
            serviceBegin.setAction("AsusWidgetRefresh.CHECK_STATE_ACTION");
            serviceBegin.putExtra("widget_isrefreshing", true);
            sendBroadcast(serviceBegin);
            // Registered on the first start, unregistered in onDestroy.
            if (this.stateReceiver == null) {
                this.refreshManager.registerListener(this.refreshListener);
                this.stateReceiver = new AsusWidgetRefreshService$WidgetRefershServiceStateReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("AsusWidgetRefresh.REFRESH_FORCESTOP_ACTION");
                registerReceiver(this.stateReceiver, filter);
            }
        }
        // The base implementation returns a sticky start mode, so a restart after the process dies
        // may bring a null intent, which the check above skips.
        return super.onStartCommand(aIntent, 3, startId);
    }

    /**
     * Checks the mailbox ids for the account and mailbox of the latest start, and returns true as
     * soon as RefreshManager reports one of them refreshing.
     */
    public boolean isRefreshing() {
        Iterator iterator = ((HashSet<Long>) AsusWidgetRefreshService$WidgetRefreshTask.getMailboxIds(this, this.mAccountId, this.mailboxId)).iterator();
        while (iterator.hasNext()) {
            if (this.refreshManager.isMailboxRefreshing(((Long) iterator.next()).longValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The check-state broadcast does not match the receiver's force-stop filter, so this call
     * never re-enters itself through the receiver.
     */
    public void stopWidgetRefresh() {
        Intent serviceDone = new Intent();
        serviceDone.setAction("AsusWidgetRefresh.CHECK_STATE_ACTION");
        serviceDone.putExtra("widget_isrefreshing", false);
        sendBroadcast(serviceDone);
        stopSelf();
    }

    /**
     * Drops the listener and receiver registered on the first start.
     */
    public void onDestroy() {
        this.refreshManager.unregisterListener(this.refreshListener);
        unregisterReceiver(this.stateReceiver);
        super.onDestroy();
    }
}
