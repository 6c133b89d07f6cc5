// Stand-in for Google Play services' com.google.android.gms.wearable.Node: one device of the data
// layer; here one connected GoogleApiClient.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
