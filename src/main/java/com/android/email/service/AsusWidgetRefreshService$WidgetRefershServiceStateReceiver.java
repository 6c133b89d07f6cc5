/*
 * Handles the force-stop broadcast that AsusWidgetRefreshService registers it for, and stops the
 * widget refresh unless widget_isrefreshing is true; a missing extra counts as false.
 */
package com.android.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AsusWidgetRefreshService$WidgetRefershServiceStateReceiver extends BroadcastReceiver {
    final AsusWidgetRefreshService service;

    AsusWidgetRefreshService$WidgetRefershServiceStateReceiver(AsusWidgetRefreshService adp) {
        this.service = adp;
    }

    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("widget_isrefreshing", false)) {
            this.service.stopWidgetRefresh();
        }
    }
}
