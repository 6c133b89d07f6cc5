// Stand-in for the data layer that Google Play services runs for com.google.android.gms.wearable:
// the nodes (one a connected GoogleApiClient), their data items, and the delivery of data events,
// messages and peer changes to the listeners and WearableListenerServices of the other nodes, on the
// main thread.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every GoogleApiClient connected in this one process counts as a node, so data items and messages
 * only pass between clients of the same process, unlike the real data layer, which links separate
 * devices.
 */
final class WearableBus implements Api.Connector, DataApi, MessageApi, NodeApi {
    static final WearableBus sInstance = new WearableBus();

    /** What one WearableListenerService is handed. */
    private interface Delivery {
        void deliverTo(WearableListenerService service);
    }

    private static final class LocalNode implements Node {
        final String mId;
        final String mDisplayName;

        LocalNode(String id, String displayName) {
            mId = id;
            mDisplayName = displayName;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String toString() {
            return "Node{" + mId + ", " + mDisplayName + "}";
        }
    }

    private static final class StoredItem implements DataItem {
        final Uri mUri;
        final byte[] mData;

        StoredItem(Uri uri, byte[] data) {
            mUri = uri;
            mData = data;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public byte[] getData() {
            return mData;
        }
    }

    private static final class Event implements DataEvent {
        final int mType;
        final DataItem mItem;

        Event(int type, DataItem item) {
            mType = type;
            mItem = item;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public DataItem getDataItem() {
            return mItem;
        }

        @Override
        public DataEvent freeze() {
            // Returns this same event where the real freeze returns a copy; both fields are final,
            // so the event outlives its buffer anyway.
            return this;
        }
    }

    private static final class Message implements MessageEvent {
        final String mPath;
        final byte[] mData;
        final String mSourceNodeId;

        Message(String path, byte[] data, String sourceNodeId) {
            mPath = path;
            mData = data;
            mSourceNodeId = sourceNodeId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public String toString() {
            return "MessageEvent{" + mPath + ", " + (mData == null ? 0 : mData.length) + " bytes from " + mSourceNodeId + "}";
        }
    }

    private static final class ItemResult implements DataItemResult {
        final Status mStatus;
        final DataItem mItem;

        ItemResult(Status status, DataItem item) {
            mStatus = status;
            mItem = item;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public DataItem getDataItem() {
            return mItem;
        }
    }

    private static final class SendResult implements SendMessageResult {
        final Status mStatus;

        SendResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    private static final class NodesResult implements GetConnectedNodesResult {
        final Status mStatus;
        final List<Node> mNodes;

        NodesResult(Status status, List<Node> nodes) {
            mStatus = status;
            mNodes = Collections.unmodifiableList(nodes);
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public List<Node> getNodes() {
            return mNodes;
        }
    }

    private static final Status SUCCESS = new Status(Status.SUCCESS, null);
    private static final Status NOT_CONNECTED = new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected");

    private final Map<GoogleApiClient, LocalNode> mNodes = new LinkedHashMap<GoogleApiClient, LocalNode>();
    private final Map<Uri, StoredItem> mItems = new HashMap<Uri, StoredItem>();
    private final Map<GoogleApiClient, List<DataListener>> mDataListeners = new HashMap<GoogleApiClient, List<DataListener>>();
    private final Map<GoogleApiClient, List<MessageListener>> mMessageListeners = new HashMap<GoogleApiClient, List<MessageListener>>();
    private final List<WearableListenerService> mServices = new ArrayList<WearableListenerService>();
    /** Deliveries for listener services that were started and are not created yet, by class name. */
    private final Map<String, List<Delivery>> mWaiting = new HashMap<String, List<Delivery>>();
    private int mLastNodeId;

    private WearableBus() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Nodes

    @Override
    public void onConnected(GoogleApiClient client) {
        final LocalNode node;
        synchronized (this) {
            mLastNodeId++;
            // Ids are 0x1000 plus a running count, written in hex, so the first client gets "1001"
            // and a client that connects again gets a fresh id, where a real node keeps one id per
            // device.
            node = new LocalNode(Integer.toHexString(0x1000 + mLastNodeId), client.getContext().getClass().getSimpleName());
            mNodes.put(client, node);
        }
        deliverToServices(client.getContext(), new Delivery() {
            @Override
            public void deliverTo(WearableListenerService service) {
                service.onPeerConnected(node);
            }
        }, false);
    }

    @Override
    public void onDisconnected(GoogleApiClient client) {
        final LocalNode node;
        synchronized (this) {
            node = mNodes.remove(client);
            mDataListeners.remove(client);
            mMessageListeners.remove(client);
        }
        if (node != null) {
            deliverToServices(client.getContext(), new Delivery() {
                @Override
                public void deliverTo(WearableListenerService service) {
                    service.onPeerDisconnected(node);
                }
            }, false);
        }
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(final GoogleApiClient client) {
        final PendingResult<GetConnectedNodesResult> result = new PendingResult<GetConnectedNodesResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                List<Node> nodes = new ArrayList<Node>();
                synchronized (WearableBus.this) {
                    if (!mNodes.containsKey(client)) {
                        result.setResult(new NodesResult(NOT_CONNECTED, nodes));
                        return;
                    }
                    for (Map.Entry<GoogleApiClient, LocalNode> entry : mNodes.entrySet()) {
                        if (entry.getKey() != client) {
                            nodes.add(entry.getValue());
                        }
                    }
                }
                result.setResult(new NodesResult(SUCCESS, nodes));
            }
        });
        return result;
    }

    // Data items

    @Override
    public PendingResult<DataItemResult> putDataItem(final GoogleApiClient client, final PutDataRequest request) {
        final PendingResult<DataItemResult> result = new PendingResult<DataItemResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                StoredItem item;
                boolean changed;
                synchronized (WearableBus.this) {
                    LocalNode node = mNodes.get(client);
                    if (node == null) {
                        result.setResult(new ItemResult(NOT_CONNECTED, null));
                        return;
                    }
                    Uri uri = new Uri.Builder().scheme("wear").authority(node.mId).path(request.mPath).build();
                    item = new StoredItem(uri, request.mData.clone());
                    StoredItem old = mItems.put(uri, item);
                    // Only a change is reported, as by the real data layer.
                    changed = old == null || !Arrays.equals(old.mData, item.mData);
                }
                if (changed) {
                    dispatchDataEvent(client, new Event(DataEvent.TYPE_CHANGED, item));
                }
                result.setResult(new ItemResult(SUCCESS, item));
            }
        });
        return result;
    }

    private void dispatchDataEvent(final GoogleApiClient sender, DataEvent event) {
        final List<DataEvent> events = Collections.singletonList(event);
        // The listeners are those of the other nodes when the event arrives, as a change reaches a
        // peer some time after it is made.
        post(new Runnable() {
            @Override
            public void run() {
                List<DataListener> listeners = new ArrayList<DataListener>();
                synchronized (WearableBus.this) {
                    for (Map.Entry<GoogleApiClient, List<DataListener>> entry : mDataListeners.entrySet()) {
                        if (entry.getKey() != sender) {
                            listeners.addAll(entry.getValue());
                        }
                    }
                }
                for (DataListener listener : listeners) {
                    listener.onDataChanged(new DataEventBuffer(events));
                }
            }
        });
        // Only data events pass true here, so a data change may start a listener service, while
        // peer changes reach running services only.
        deliverToServices(sender.getContext(), new Delivery() {
            @Override
            public void deliverTo(WearableListenerService service) {
                service.onDataChanged(new DataEventBuffer(events));
            }
        }, true);
    }

    @Override
    public PendingResult<com.google.android.gms.common.api.Status> addListener(final GoogleApiClient client, final DataListener listener) {
        return changeListeners(client, mDataListeners, listener, true);
    }

    @Override
    public PendingResult<com.google.android.gms.common.api.Status> removeListener(final GoogleApiClient client, final DataListener listener) {
        return changeListeners(client, mDataListeners, listener, false);
    }

    // Messages

    @Override
    public PendingResult<SendMessageResult> sendMessage(final GoogleApiClient client, final String nodeId, final String path, final byte[] data) {
        final PendingResult<SendMessageResult> result = new PendingResult<SendMessageResult>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                GoogleApiClient target = null;
                final Message message;
                List<MessageListener> listeners = new ArrayList<MessageListener>();
                synchronized (WearableBus.this) {
                    LocalNode from = mNodes.get(client);
                    if (from == null) {
                        result.setResult(new SendResult(NOT_CONNECTED));
                        return;
                    }
                    for (Map.Entry<GoogleApiClient, LocalNode> entry : mNodes.entrySet()) {
                        if (entry.getKey() != client && entry.getValue().mId.equals(nodeId)) {
                            target = entry.getKey();
                        }
                    }
                    if (target == null) {
                        result.setResult(new SendResult(new Status(Status.TARGET_NODE_NOT_CONNECTED, "No connected node " + nodeId)));
                        return;
                    }
                    message = new Message(path, data == null ? null : data.clone(), from.mId);
                    List<MessageListener> targetListeners = mMessageListeners.get(target);
                    if (targetListeners != null) {
                        listeners.addAll(targetListeners);
                    }
                }
                for (final MessageListener listener : listeners) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMessageReceived(message);
                        }
                    });
                }
                // A node whose client belongs to a listener service hands the message to it too.
                final Context targetContext = target.getContext();
                synchronized (WearableBus.this) {
                    for (final WearableListenerService service : mServices) {
                        if (service == targetContext) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    service.onMessageReceived(message);
                                }
                            });
                        }
                    }
                }
                result.setResult(new SendResult(SUCCESS));
            }
        });
        return result;
    }

    @Override
    public PendingResult<com.google.android.gms.common.api.Status> addListener(final GoogleApiClient client, final MessageListener listener) {
        return changeListeners(client, mMessageListeners, listener, true);
    }

    @Override
    public PendingResult<com.google.android.gms.common.api.Status> removeListener(final GoogleApiClient client, final MessageListener listener) {
        return changeListeners(client, mMessageListeners, listener, false);
    }

    private <L> PendingResult<com.google.android.gms.common.api.Status> changeListeners(final GoogleApiClient client,
            final Map<GoogleApiClient, List<L>> listeners, final L listener, final boolean add) {
        final PendingResult<com.google.android.gms.common.api.Status> result = new PendingResult<com.google.android.gms.common.api.Status>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                synchronized (WearableBus.this) {
                    if (!mNodes.containsKey(client)) {
                        result.setResult(NOT_CONNECTED);
                        return;
                    }
                    List<L> list = listeners.get(client);
                    if (add) {
                        if (list == null) {
                            list = new ArrayList<L>();
                            listeners.put(client, list);
                        }
                        if (!list.contains(listener)) {
                            list.add(listener);
                        }
                    } else if (list != null) {
                        list.remove(listener);
                    }
                }
                result.setResult(SUCCESS);
            }
        });
        return result;
    }

    // Listener services

    void register(WearableListenerService service) {
        List<Delivery> waiting;
        synchronized (this) {
            mServices.add(service);
            waiting = mWaiting.remove(service.getClass().getName());
        }
        if (waiting != null) {
            for (Delivery delivery : waiting) {
                postTo(service, delivery);
            }
        }
    }

    synchronized void unregister(WearableListenerService service) {
        mServices.remove(service);
    }

    private static void postTo(final WearableListenerService service, final Delivery delivery) {
        post(new Runnable() {
            @Override
            public void run() {
                delivery.deliverTo(service);
            }
        });
    }

    /**
     * Hands a delivery to every running listener service but the sender. With startIfNone, when
     * none runs, the app's other listener services are started and get it once created.
     */
    private void deliverToServices(Context sender, Delivery delivery, boolean startIfNone) {
        List<WearableListenerService> targets = new ArrayList<WearableListenerService>();
        synchronized (this) {
            for (WearableListenerService service : mServices) {
                if (service != sender) {
                    targets.add(service);
                }
            }
        }
        for (WearableListenerService service : targets) {
            postTo(service, delivery);
        }
        if (targets.isEmpty() && startIfNone) {
            // With no service running, the stub finds the app's services by intent action alone,
            // queues the delivery under each class name and starts them with startService;
            // register then posts the queue once the service exists, whereas Play services binds
            // to a listener service itself.
            Intent query = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(sender.getPackageName());
            List<ResolveInfo> services = sender.getPackageManager().queryIntentServices(query, 0);
            for (ResolveInfo info : services) {
                String name = info.serviceInfo.name;
                if (name.equals(sender.getClass().getName())) {
                    continue;
                }
                synchronized (this) {
                    List<Delivery> waiting = mWaiting.get(name);
                    if (waiting == null) {
                        waiting = new ArrayList<Delivery>();
                        mWaiting.put(name, waiting);
                    }
                    waiting.add(delivery);
                }
                sender.startService(new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                        .setClassName(info.serviceInfo.packageName, name));
            }
        }
    }
}
