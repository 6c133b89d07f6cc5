// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService: a
// service that receives the data layer's events while it runs. The stand-in data layer starts it
// (by the app's BIND_LISTENER intent filter) when events come and none is running, and hands it the
// events once it is created; events from the service's own GoogleApiClient don't come back to it.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements DataApi.DataListener,
        MessageApi.MessageListener, NodeApi.NodeListener {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    private final IBinder mBinder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        WearableBus.sInstance.register(this);
    }

    @Override
    public void onDestroy() {
        WearableBus.sInstance.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BIND_LISTENER_INTENT_ACTION.equals(intent.getAction()) ? mBinder : null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
