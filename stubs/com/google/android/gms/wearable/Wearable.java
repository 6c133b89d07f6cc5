// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable: the Wearable data
// layer. Here it links the phone side and the watch side of this app in one process: every
// GoogleApiClient built with API is one node, data items and messages go from a node to the others.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    private static final WearableBus BUS = WearableBus.sInstance;

    public static final Api API = new Api("Wearable.API", BUS);
    public static final DataApi DataApi = BUS;
    public static final MessageApi MessageApi = BUS;
    public static final NodeApi NodeApi = BUS;

    private Wearable() {
    }
}
