// Stand-in for Google Play services' com.google.android.gms.wearable.DataEventBuffer: the data
// events handed to a listener in one call.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = Collections.unmodifiableList(new ArrayList<DataEvent>(events));
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }
}
