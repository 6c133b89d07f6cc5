// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names one API that a
// GoogleApiClient can be built with, and the service behind it that learns of connects and
// disconnects.
package com.google.android.gms.common.api;

public final class Api {
    public interface Connector {
        void onConnected(GoogleApiClient client);

        void onDisconnected(GoogleApiClient client);
    }

    private final String mName;
    final Connector mConnector;

    public Api(String name, Connector connector) {
        mName = name;
        mConnector = connector;
    }

    @Override
    public String toString() {
        return mName;
    }
}
