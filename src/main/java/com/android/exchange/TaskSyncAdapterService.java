/*
 * Android service that hosts one process-wide task sync adapter: onCreate builds it from the
 * application context, and onBind hands the framework its binder. The static projections and log
 * helpers are shared with the adapter.
 */
package com.android.exchange;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class TaskSyncAdapterService extends Service {
    private static TaskSyncAdapterService$SyncAdapterImpl syncAdapter = null;
    private static final Object lock = new Object();
    static final String[] taskMailboxIdProjection = new String[]{"mailbox_id"};
    static final String[] mailboxProjection = new String[]{"_id", "syncKey", "serverId"};

    public static void log(String message) {
        log("EAS TaskSyncAdapterService", message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock and null check keep a second onCreate from replacing the shared adapter.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new TaskSyncAdapterService$SyncAdapterImpl(getApplicationContext());
            }
        }
    }
}
