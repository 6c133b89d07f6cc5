// Stand-in for Google Play services' com.google.android.gms.wearable.DataItem: a data item, named by
// wear://<node id><path>, with its bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
