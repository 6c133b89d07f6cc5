// Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent: a message that
// reached this node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
