// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest: the path and
// bytes of a data item to write.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String mPath;
    final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }
}
