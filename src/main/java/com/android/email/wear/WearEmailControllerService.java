/*
 * Serves an email inbox to a paired watch through the Wearable data layer. The watch writes
 * commands to /mails/command and /action. onDataChanged answers by loading ten-message pages with
 * loadMailBatch and sending each row as a WearMessage data item through loadMessages. It can also
 * mark a message read, reply to it, defer it, delete it or open it on the phone. The static
 * queryBaseIndex keeps the page offset between requests, and nextSyncPending suppresses
 * empty-inbox reports for next-page requests. onCreate must build and connect the GoogleApiClient
 * before anything sends, and a filter change from onStartCommand waits for the asynchronous node
 * query to answer.
 */
package com.android.email.wear;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.email.Controller;
import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.ActivityHelper;
import com.android.email.activity.EmailActivity;
import com.android.email.utils.EmailLog;
import com.android.email.utils.Utils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.TextUtilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Date;
import java.util.Iterator;

public class WearEmailControllerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built and connected in onCreate and set to null in onDestroy; every data item, message and
     * node query goes through it.
     */
    GoogleApiClient googleApiClient;
    /**
     * Column order matters because loadMessages reads by index: 0 _id, 1 displayName, 2 timeStamp,
     * 3 subject, 4 flagRead, 5 mailboxKey, 6 snippet, 7 accountKey.
     */
    static final String[] messageProjection = new
        String[] {"_id", "displayName", "timeStamp", "subject",
        "flagRead", "mailboxKey", "snippet", "accountKey"
    };
    /**
     * Offset of the next page in the sorted list, shared with QueryMailTask; it is reset to 0 on a
     * start-sync command and on a filter change.
     */
    static int queryBaseIndex = 0;
    /**
     * Spliced as raw text into the ORDER BY clause of every page query.
     */
    static String sortOrder = "timeStamp DESC";// default sort order
    /**
     * Both node fields are written only by the updateConnectedNodes callback, so between a query
     * and its answer they hold the previous result.
     */
    static int connectedNodeCount = 0;
    /**
     * Target of sendMessageToWear; null when the last query found no node.
     */
    static String connectedNodeId;
    /**
     * Application context set in onCreate and used for queries, strings and toasts by every
     * helper.
     */
    private static Context mContext;
    /**
     * Used to mark a message read when the watch reports it.
     */
    Controller mController;

    private final EmailAsyncTask.Tracker asyncTaskTracker = new EmailAsyncTask.Tracker();
    /**
     * True while a next-page request is being served, so an empty page sends no state_empty_mail;
     * each batch clears it.
     */
    boolean nextSyncPending = false;
    /**
     * Set by onStartCommand and consumed by the node-query callback, which then runs
     * onSettingChanged once.
     */
    boolean settingChangePending = false;

    /**
     * Writes one message as a data item at /mails with the current time under data_long_time, so
     * two writes of the same message still differ. Every message uses the same path, so each write
     * replaces the previous item and the watch receives the list as a series of changes.
     */
    private void sendMailToWear2(final WearEmailControllerService$WearMessage message) {
        String subject = message.subject;
        try {
            final PutDataMapRequest putDataMapRequest;
            final PutDataRequest dataRequest;
            putDataMapRequest = PutDataMapRequest.create("/mails");
            Long tsLong = new Date().getTime();
            putDataMapRequest.getDataMap().putLong("data_long_time", tsLong);
            message.fillDataMap(putDataMapRequest.getDataMap());
            dataRequest = putDataMapRequest.asPutDataRequest();

            // The result arrives asynchronously and is only logged; the log tells a failure with
            // the client still connected apart from one with a disconnected client.
            Wearable.DataApi.putDataItem(googleApiClient, dataRequest)
            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult( DataApi.DataItemResult dataItemResult) {
                   handleResult(dataItemResult);
                }

                public void handleResult(DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                        EmailLog.d("WearEmailControllerService", "send mail message SUCCESS, URI="
                                        + dataItemResult.getDataItem().getUri() + ", data="
                                        + dataItemResult.getDataItem().getData().toString());
                    } else {
                        if (googleApiClient.isConnected()) {
                            EmailLog.w("WearEmailControllerService", "sendMailToWear, Peer : Put data item failed. Connection ok. --> "
                            + dataItemResult.getStatus());
                        } else {
                            EmailLog.w("WearEmailControllerService", "sendMailToWear, GoogleApiClient : Put data item failed. --> "
                                            + dataItemResult.getStatus());
                        }
                     }
                }
            });
        } catch (final IllegalArgumentException e) {
            Log.e("WearEmailControllerService", "IllegalArgumentException sendMailToWear(): " + e);
            showToast(mContext.getString(R.string.wearable_icon_mail_send_failed_string), Toast.LENGTH_SHORT);
        } catch (final RuntimeException e) {
            Log.e("WearEmailControllerService", "RuntimeException when sendMailToWear(): " + e);
            showToast(mContext.getString(R.string.wearable_icon_mail_send_failed_string), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends a one-off message to the single node stored in connectedNodeId. If the client is null
     * or not connected, it only logs and nothing is sent.
     */
    private void sendMessageToWear(String messageName, byte[] data) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
                Wearable.MessageApi.sendMessage(googleApiClient, connectedNodeId, messageName, data)
                        .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                            @Override
                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                handleResult(sendMessageResult);
                            }

                            public void handleResult(MessageApi.SendMessageResult sendMessageResult) {
                                if(sendMessageResult.getStatus().isSuccess()){
                                    EmailLog.d("WearEmailControllerService", "send Message Success");
                                } else {
                                    if (googleApiClient.isConnected()) {
                                        EmailLog.w("WearEmailControllerService", "sendMessageToWear, Peer : Send message failed. Check connection. --> "
                                                        + sendMessageResult.getStatus());
                                    } else {
                                        EmailLog.w("WearEmailControllerService", "sendMessageToWear, GoogleApiClient : Send message failed. --> "
                                                        + sendMessageResult.getStatus());
                                    }
                                }
                            }
            });
        } else {
           EmailLog.w("WearEmailControllerService", "googleApiClient hasn't ready");
        }
    }

    /**
     * Reads the cursor from its current position to the end and sends one WearMessage per row. The
     * caller owns the cursor and closes it afterwards. A closed or null cursor is only logged.
     */
    final void loadMessages(Cursor c) {
        if (c != null && !c.isClosed()) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // A null sender becomes an empty string before being wrapped, so the watch
                    // never receives null in wear_from.
                    String senderDisplayName = c.isNull(1) ? "" : c.getString(1);
                    SpannableStringBuilder sb = new SpannableStringBuilder(senderDisplayName);
                    long timeStampO = c.getLong(2);
                    // The date text is relative to now; for example, a message from two hours
                    // earlier gets a phrase such as "2 hours ago" rather than a clock time.
                    String dateTextO = DateUtils.getRelativeTimeSpanString(this, timeStampO).toString();
                    String subjectO = c.getString(3);
                    String snippetTemp = c.getString(6);
                    long accountKey = c.getLong(7);
                    String messageId = c.getString(0);
                    String mailboxKey = c.getString(5);
                    int readFlag = c.getInt(4);
                    // The snippet column is replaced by one made from the stored body text; if
                    // loading the body throws, the queried snippet is kept.
                    try {
                        snippetTemp = TextUtilities.makeSnippet(EmailContent$Body.restoreBodyWithMessageId(mContext,
                                                                Long.valueOf(messageId)).mTextContent);
                    } catch (RuntimeException e) {
                        EmailLog.w("MailClient", "Exception while loading message body: " + e);
                    }
                    // mailboxKey was read as text and is parsed back to a long for the message.
                    this.sendMailToWear2(new WearEmailControllerService$WearMessage(timeStampO,
                                                                                    dateTextO,
                                                                                    subjectO,
                                                                                    messageId,
                                                                                    Long.valueOf(mailboxKey).longValue(),
                                                                                    Long.valueOf(accountKey).longValue(),
                                                                                    sb.toString(),
                                                                                    snippetTemp,
                                                                                    readFlag));
                }
            }
        } else {
            EmailLog.w("WearEmailControllerService", "Cursor is not valid");
        }
    }

    /**
     * Writes a command string under the given path for the watch. The data item is written even
     * when no node is known yet, and the data layer delivers it once a node is connected.
     */
    final void sendCommandToWear2(String path, String command) {
        // Starts a node refresh and ignores the result; with isCommand false no toast appears, and
        // the item is written even when no node is known.
        hasConnectedNode(false);
        try {
            final PutDataMapRequest putDataMapRequest;
            final PutDataRequest dataRequest;
            putDataMapRequest = PutDataMapRequest.create(path);
            Long tsLong = new Date().getTime();
            putDataMapRequest.getDataMap().putLong("data_long_time", tsLong);
            putDataMapRequest.getDataMap().putString("mail_command_string_key", command);

            dataRequest = putDataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(googleApiClient, dataRequest)
                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            handleResult(dataItemResult);
                        }

                        public void handleResult(DataApi.DataItemResult dataItemResult) {
                            if (dataItemResult.getStatus().isSuccess()) {
                                EmailLog.d("WearEmailControllerService", "send Commnad message SUCCESS, URI="
                                                + dataItemResult.getDataItem().getUri());
                            } else {
                                if (googleApiClient.isConnected()) {
                                    EmailLog.w("WearEmailControllerService", "send Commnad Peer : Put data item failed. Connection ok. --> "
                                                    + dataItemResult.getStatus());
                                } else {
                                    EmailLog.w("WearEmailControllerService", "send Commnad GoogleApiClient : Put data item failed. --> "
                                                    + dataItemResult.getStatus());
                                }
                            }
                        }
                    });
        } catch (final RuntimeException e) {
            EmailLog.e("WearEmailControllerService", "RuntimeException sendCommandToWear(): " + e);
            showToast(mContext.getString(R.string.wearable_icon_no_google_api_client_found_string), Toast.LENGTH_SHORT);
        }
    }

    // Sends the next page of messages and returns the offset advanced by the number found.
    private int loadMailBatch(Context context, int pageOffset, int pageSize, boolean useAccountFilter) {
        // Picks loaded messages in mailboxes of type 0. LIMIT offset,size with offset 10 and size
        // 10 returns the 11th to 20th messages in sortOrder.
        String allSelection = "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1)"
            + " ORDER BY " + WearEmailControllerService.sortOrder
            + " LIMIT " + pageOffset + "," + pageSize;
        // The filtered form takes both its where clause and its arguments from
        // EmailContent$Message, using the static mContext.
        String vipSelection = EmailContent$Message.getVipSelection(mContext, false)
            + " ORDER BY " + WearEmailControllerService.sortOrder
            + " LIMIT " + pageOffset + "," + pageSize;

        String selection = useAccountFilter ? vipSelection : allSelection;
        // Runs on the calling thread, unlike QueryMailTask, so the whole page is sent before this
        // method returns.
        final Cursor cursor = getContentResolver().query(EmailContent$Message.CONTENT_URI,
            WearEmailControllerService.messageProjection, selection, useAccountFilter ? EmailContent$Message.getVipSelectionArgs(mContext) : null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                // Example: offset 0 and 7 rows returns 7, so the next request starts at the eighth
                // message.
                pageOffset += cursor.getCount();
                this.loadMessages(cursor);
            } else if (cursor.getCount() == 0 && !nextSyncPending) {
                sendCommandToWear2("/mails/command", "state_empty_mail");
            }
        } else if (!nextSyncPending) {
            sendCommandToWear2("/mails/command", "state_empty_mail");
        }

        // Cleared after every batch, so the flag affects only the request that set it.
        nextSyncPending = false;
        if (null != cursor) {
            cursor.close();
        }
        return pageOffset;
    }

    /**
     * Returns based on connectedNodeCount as left by the last answered node query; the refresh
     * started here completes asynchronously and may not be reflected yet. With isCommand true, a
     * zero count also shows a toast.
     */
    private boolean hasConnectedNode(boolean isCommand) {
        updateConnectedNodes();
        if (connectedNodeCount > 0) {
            EmailLog.d("WearEmailControllerService", "Connected Node count:" + connectedNodeCount);
            return true;
        } else {
            EmailLog.w("WearEmailControllerService", mContext.getString(R.string.wearable_icon_no_phone_found_string));
            if (isCommand) {
                showToast(mContext.getString(R.string.wearable_icon_no_phone_found_string), Toast.LENGTH_SHORT);
            }
            return false;
        }
    }

    /**
     * Stores the offset returned by loadMailBatch in the shared field, which the next-page command
     * then reads.
     */
    private void setQueryBaseIndex(int index) {
        WearEmailControllerService.queryBaseIndex = index;
        EmailLog.i("WearEmailControllerService", "update mQueryBaseIndex = " + index);
    }

    private void showToast(final String message, final int length) {
        // Toast.makeText() has to be called on a UI thread, so we need to fork this.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, length).show();
            }
        });
    }

    /**
     * The service itself receives connection success, suspension and failure; the client is
     * limited to the Wearable API.
     */
    private GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                .addApi(Wearable.API)
                .build();
    }

    /**
     * Restarts the watch list after the inbox filter changes. It sends mail_command_reset first,
     * then loads the first page from offset 0 under the current mode. If no node was seen, or the
     * client is not connected, nothing is sent.
     */
    private void onSettingChanged() {
        EmailLog.i("WearEmailControllerService", "onVIPSettingChanged");
        if (!hasConnectedNode(true)) {
            EmailLog.w("WearEmailControllerService", "onVIPSettingChanged(): There is no connected device.");
            return;
        }
        if (googleApiClient != null && googleApiClient.isConnected()) {
            queryBaseIndex = 0;
            sendMessageToWear("mail_command_reset", new byte[0]);
            Preferences prefs = Preferences.getInstance(mContext);
            // Mode 0 selects the filtered query; any other value loads all eligible messages.
            boolean useAccountFilter = prefs.getWearableInboxMsgMode() == 0;
            setQueryBaseIndex(loadMailBatch(mContext, queryBaseIndex, 10, useAccountFilter));
        } else {
            EmailLog.w("WearEmailControllerService", "googleApiClient hasn't ready");
            showToast(mContext.getString(R.string.wearable_icon_no_google_api_client_found_string), Toast.LENGTH_LONG);
        }
    }

    /**
     * Node count and target id change only inside the callback, never on the calling thread.
     */
    private void updateConnectedNodes() {
        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult
                                                 getConnectedNodesResult) {
                        handleResult(getConnectedNodesResult);
                    }

                    public void handleResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        connectedNodeCount = getConnectedNodesResult.getNodes().size();
                        // Only the first node becomes the message target; with several watches,
                        // the others receive data items but no direct messages.
                        connectedNodeId = connectedNodeCount > 0 ? getConnectedNodesResult.getNodes().get(0).getId() : null;
                        EmailLog.d("WearEmailControllerService", "updateConnectedNode()=" + connectedNodeCount);
                        // A filter change that came before the nodes were known is sent now.
                        if (settingChangePending) {
                            // Cleared before the call because onSettingChanged calls
                            // hasConnectedNode, which queries nodes again and returns here;
                            // leaving it set would repeat the reset.
                            settingChangePending = false;
                            onSettingChanged();
                        }
                    }
                });
    }

    /**
     * A failed connection only logs and shows a toast; no reconnect is attempted.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        EmailLog.w("WearEmailControllerService", "GoogleApiClient, onConnectionFailed");
        showToast(mContext.getString(R.string.wearable_icon_no_google_api_client_found_string), Toast.LENGTH_LONG);
    }

    /**
     * Handles each changed data item from the watch. /mails/command items drive paging and read
     * state, and /action items act on one message on the phone. Page loads run synchronously on
     * the thread delivering this callback.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        FreezableUtils.freezeIterable(dataEventBuffer);

        boolean useAccountFilter;
        Context context = getApplicationContext();
        Preferences prefs = Preferences.getInstance(context);
        int loadMode = prefs.getWearableInboxMsgMode();
        // The filter mode is read once for the whole event buffer; mode 0 means the filtered
        // query.
        useAccountFilter = loadMode == 0;

        Iterator iterator = dataEventBuffer.iterator();
        while (iterator.hasNext()) {
            DataEvent dataEvent = (DataEvent)iterator.next();
            // Deleted data items are skipped; only new or changed items carry commands.
            if (dataEvent.getType() != DataEvent.TYPE_CHANGED) continue;
            DataItem dataItem = dataEvent.getDataItem();

            if ("/mails/command".equals(dataItem.getUri().getPath())) {
                DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                final String command = dataMap.getString("mail_command_string_key");
                EmailLog.w("WearEmailControllerService", "onDataChanged(), Mail command:" + command);
                if ("mail_command_start_sync".equals(command)) {
                    // Counts each start of the mail list on the watch in preferences.
                    Preferences.getInstance(context)
                            .incrementCount("wearable_lunch_times", 0);
                    // A start resets the offset and the pending flag, so the first page is loaded
                    // and an empty inbox is reported.
                    queryBaseIndex = 0;
                    nextSyncPending = false;
                    setQueryBaseIndex(loadMailBatch(mContext, queryBaseIndex, 10, useAccountFilter));
                } else if (command.equals("mail_command_next_sync")) {
                    // Set before loading so that an empty page at the end of the list sends no
                    // state_empty_mail.
                    nextSyncPending = true;
                    setQueryBaseIndex(loadMailBatch(mContext, queryBaseIndex, 10, useAccountFilter));
                } else if (command.equals("mail_command_message_read_state")) {
                    // Here the id is read as a long, whereas /action items carry it as a string;
                    // marking it read runs off this thread through EmailAsyncTask.
                    final Long messageId = dataMap.getLong("wear_message_id");
                    EmailAsyncTask.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            mController.setMessageRead(messageId, true);
                        }
                    });
                }
                // Command items never reach the /action handling below.
                continue;
            }
            // Action items carry the account, mailbox and message id together with the command.
            if ("/action".equals(dataItem.getUri().getPath())) {
            DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
            String command = dataMap.getString("mail_command_string_key");

            long accountKey = dataMap.getLong("wear_account_key");
            long mailboxKey = dataMap.getLong("wear_mailbox_key");
            // The id arrives as a string and is parsed to a long.
            long messageId = Long.valueOf(dataMap.getString("wear_message_id"));

            EmailLog.w("WearEmailControllerService", "onDataChanged(), Action command:" + command);
            // Read later and reply later both pass the message to openMessageInDoItLater; they
            // differ only in which count is incremented.
            if ("action_read_later_message".equals(command)) {
                EmailContent$Message m = EmailContent$Message.restoreMessageWithId(mContext, messageId);
                Utils.openMessageInDoItLater(mContext, m,
                                       mailboxKey, accountKey);
                Preferences.getInstance(mContext).incrementNamedCount(WearEmailControllerService$WearEmailActionGA.WEAR_GA_READ_LATER_ACTION.toString());
            } else if ("action_reply_message".equals(command)) {
                String replyContent = dataMap.getString("extra_reply_content");
                // The reply text is whatever the watch stored under extra_reply_content, or null
                // if the watch set no such key.
                EmailActivity.replyToMessage(mContext, accountKey,
                                    mailboxKey, messageId, replyContent);
                Preferences.getInstance(mContext).incrementNamedCount(WearEmailControllerService$WearEmailActionGA.WEAR_GA_REPLY_ACTION.toString());
            } else if ("action_delete_message".equals(command)) {
                // The action is counted before the delete. The new-mail notification of the
                // message's account is cancelled afterwards.
                Preferences.getInstance(mContext).incrementNamedCount(WearEmailControllerService$WearEmailActionGA.WEAR_GA_DELETE_ACTION.toString());
                ActivityHelper.deleteMessage(mContext, messageId);
                NotificationController.cancelNotifications(accountKey, true);
            } else if ("action_reply_later_message".equals(command)) {
                EmailContent$Message message = EmailContent$Message.restoreMessageWithId(mContext, messageId);
                Utils.openMessageInDoItLater(mContext, message,
                                       mailboxKey, accountKey);
                Preferences.getInstance(mContext).incrementNamedCount(WearEmailControllerService$WearEmailActionGA.WEAR_GA_REPLY_LATER_ACTION.toString());
            } else if ("action_open_on_phone_message".equals(command)) {
                Preferences.getInstance(mContext).incrementNamedCount(WearEmailControllerService$WearEmailActionGA.WEAR_GA_OPEN_ON_PHONE_ACTION.toString());
                Intent intent = EmailActivity.createOpenMessageIntent(accountKey, mailboxKey, messageId);
                // A service has no activity task, so NEW_TASK is needed to start an activity;
                // CLEAR_TASK replaces whatever task the app already had.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                mContext.startActivity(intent);
            }
            }
        }
        // The base class receives the buffer after every event has been handled.
        super.onDataChanged(dataEventBuffer);
    }

    @Override
    public void onPeerConnected(final Node peer) {
        EmailLog.i("WearEmailControllerService", "WearEmailController onPeerConnected:" + this);
        // Each peer change refreshes the node count and the target id.
        updateConnectedNodes();
        super.onPeerConnected(peer);
    }

    @Override
    public void onPeerDisconnected(final Node peer) {
        EmailLog.i("WearEmailControllerService", "WearEmailController onPeerDisconnected:" + this);
        updateConnectedNodes();
        super.onPeerDisconnected(peer);
    }

    @Override
    public void onConnectionSuspended(int i) {
        EmailLog.w("WearEmailControllerService", "GoogleApiClient, onConnectionSuspended");
    }

    @Override
    public void onConnected(Bundle bundle) {
        EmailLog.i("WearEmailControllerService", "GoogleApiClient, onConnected");
    }

    @Override
    public void onCreate() {
        EmailLog.i("WearEmailControllerService", "onCreate:" + this);
        // The client must exist before updateConnectedNodes runs below; connect() itself completes
        // asynchronously through onConnected.
        googleApiClient = buildGoogleApiClient();
        googleApiClient.connect();
        mContext = getApplicationContext();
        mController = Controller.getInstance(mContext);
        updateConnectedNodes();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        EmailLog.i("WearEmailControllerService", "onDestroy:" + this);
        // Releases the data-layer connection made in onCreate; sendMessageToWear finds a null
        // client after this.
        googleApiClient.disconnect();
        googleApiClient = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EmailLog.i("WearEmailControllerService", "onStartCommand:" + this);
        // Only the filter-change extra triggers work; any other start only logs.
        if (intent != null && "setting_changed_filter".equals(intent.getStringExtra("create_service_mode"))) {
            EmailLog.i("WearEmailControllerService", "onStartCommand SETTING_CHANGED_FILTER");
            // Sent once the node query answers: a fresh service doesn't know its watch yet.
            settingChangePending = true;
            updateConnectedNodes();
        }
        // NOT_STICKY keeps the system from recreating the service after it is killed only to
        // redeliver a start.
        return START_NOT_STICKY;
    }
}
