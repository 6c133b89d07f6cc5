/*
 * Runs the watch-side mail list. It asks the paired mobile node to start a sync by writing a
 * command data item, then collects each mail that arrives as a data item into mMessages. The mails
 * are shown in a GridViewPager once arrivals pause. A Handler debounces arrivals: the first
 * refresh builds the pager, and later ones only update its rows. The Wearable listeners are added
 * in onConnected and removed in onDestroy, while the client connects in onResume. A reset message
 * or a restart clears the list; a restart also requests a fresh sync, after which the next refresh
 * jumps back to the first page.
 */
package com.teltario.email;

import com.android.email.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The data and message listener roles only take effect after onConnected adds them; the connection
 * roles are wired in the builder in onCreate.
 */
public class WearActivity extends Activity implements
        DataApi.DataListener,
        MessageApi.MessageListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "WearEmail";

    private static final int MAIL_RECEIVE_OFFSET = 10; // (ms)
    /**
     * Quiet period after the last incoming mail before the list refreshes; each new mail restarts
     * this wait.
     */
    private static final int MAIL_RECEIVE_DELAY = 1000; // (ms)

    private TextView mEmptyTextView;
    private TextView mLoadingTextView;
    private LinearLayout mProgressLayout;
    private ProgressBar mProgress;
    private GridViewPager mPager;
    private MessageListAdapter mMessageListAdapter;
    /**
     * True until the first refresh. That refresh builds the adapter and pager, and later ones only
     * update rows. It is never set back, so resets and restarts reuse the existing adapter.
     */
    public boolean mIsFirstSetAdapter = true;
    private boolean mIsDeleteMessage = false;
    /**
     * Cleared by onRestart and set again by the next refresh, which uses the false state to jump
     * back to page 0,0.
     */
    private boolean mIsInsideWearEmail = true;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Mails received since the last reset, in arrival order; initializePager sorts it in place
     * before handing it to the adapter.
     */
    private ArrayList<WearController.WearMessage> mMessages;
    private WearController mWearController;
    private Handler mRetrieveMessageHandler = new Handler();

    /**
     * Debounced refresh posted by resetRetrieveMessagePostDelayed, so it runs once per burst of
     * mails rather than once per mail.
     */
    private Runnable mRetrieveMessageRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsFirstSetAdapter) {
                        mIsFirstSetAdapter = false;
                        initializePager();
                    } else {
                        mMessageListAdapter.updateRows(mMessages);
                        if (!getIsInsideWearEmail()) {
                            // Go back to the first page after the activity was restarted
                            setCurrentItem(0, 0, false);
                            setInsideWearEmailFlag(true);
                        }
                    }
                }
            });
        }
    };

    /**
     * Cancels any pending refresh before reposting, so only the last post in a burst survives.
     * Example: mails at 0, 300 and 700 ms leave a single refresh at 1700 ms.
     */
    public void resetRetrieveMessagePostDelayed() {
        mRetrieveMessageHandler.removeCallbacks(mRetrieveMessageRunnable);
        mRetrieveMessageHandler.postDelayed(mRetrieveMessageRunnable,
                MAIL_RECEIVE_DELAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_boxinset);

        // Created before any listener can fire, since onDataChanged and the refresh runnable both
        // add to or read this list without a null check.
        mMessages = new ArrayList<WearController.WearMessage>();
        mWearController = new WearController(this);

        final Resources res = getResources();

        mEmptyTextView = (TextView) findViewById(R.id.empty_mail_text);
        mLoadingTextView = (TextView) findViewById(R.id.loading_mail_text);
        mProgressLayout = (LinearLayout) findViewById(R.id.load_progress_layout);
        mProgress = (ProgressBar) findViewById(R.id.load_progress);

        mPager = (GridViewPager) findViewById(R.id.message_list_pager);
        mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

            // Setting this listener replaces the pager's own inset handling, so it adjusts margins
            // first and then forwards the insets to mPager.onApplyWindowInsets itself.
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Adjust page margins:
                // A little extra horizontal spacing between pages looks a bit
                // less crowded on a round display.
                final boolean round = insets.isRound();
                int rowMargin = res.getDimensionPixelOffset(R.dimen.page_row_margin);
                // Only the column margin depends on the display shape; the row margin is the same
                // for round and square screens.
                int colMargin = res.getDimensionPixelOffset(round ? R.dimen.page_column_margin_round
                        : R.dimen.page_column_margin);
                mPager.setPageMargins(rowMargin, colMargin);
                mPager.onApplyWindowInsets(insets);

                return insets;
            }
        });

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Asks the mobile side to start sending mail as soon as the activity is created; the mails
        // come back through onDataChanged.
        sendCommandToMobile(WearCommands.MAIL_COMMAND_PATH,
                WearCommands.MAIL_COMMAND_START_SYNC);

        showLoading();

        mRetrieveMessageHandler = new Handler();
    }

    /**
     * Runs once, on the first refresh. It sorts with WearMessage.compareTo, so the highest numeric
     * message id comes first, then binds the adapter and the page dots to the pager. A message id
     * that is not a number makes the sort throw NumberFormatException.
     */
    private void initializePager() {
        Collections.sort(mMessages);

        mMessageListAdapter = new MessageListAdapter(this, getFragmentManager(), mMessages);
        mPager.setAdapter(mMessageListAdapter);

        DotsPageIndicator dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.page_indicator);
        dotsPageIndicator.setPager(mPager);
    }

    /**
     * Shows the loading notice as a long toast; the loading text view is driven separately through
     * setProgressVisibility.
     */
    private void showLoading() {
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.loading_mail),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Toggles only the loading text, using GONE rather than INVISIBLE so it takes no layout space
     * when hidden.
     */
    public void setProgressVisibility(boolean isVisible) {
        mLoadingTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting here means onConnected, and with it listener registration, follows each
        // resume; the matching disconnect happens only in onDestroy.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending refresh first so it cannot reach the pager after destruction.
        mRetrieveMessageHandler.removeCallbacks(mRetrieveMessageRunnable);
        // Listeners are removed only when the Wearable API connected, mirroring onConnected, which
        // only adds them in that case.
        if (mGoogleApiClient.hasConnectedApi(Wearable.API)) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        } else {
            Log.w(TAG, "onDestroy_WearableAPI not ready");
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marks the activity as restarted so the next refresh returns to the first page. Adapter
        // and list are emptied before the new sync request, so the mails that arrive for it start
        // from an empty list.
        setInsideWearEmailFlag(false);

        // The adapter only exists after the first refresh, hence the null check.
        if (mMessageListAdapter != null) {
            mMessageListAdapter.resetRows();
            mMessageListAdapter.clearAllMessages();
        }
        clearMessageList();
        sendCommandToMobile(WearCommands.MAIL_COMMAND_PATH,
                WearCommands.MAIL_COMMAND_START_SYNC);
        showLoading();
    }

    /*
     * Implement ConnectionCallbacks, OnConnectionFailedListener
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "onConnected");
        // Listeners are registered only when the Wearable API itself connected, not merely the
        // client.
        if (mGoogleApiClient.hasConnectedApi(Wearable.API)) {
            Log.i(TAG, "onConnected_addListener");
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            Wearable.MessageApi.addListener(mGoogleApiClient, this);
            byte[] data = new byte[1];
            data[0] = 100;
        } else {
            Log.i(TAG, "onConnected_WearableAPI not ready");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended");
        // Losing the connection shows the alert, whose OK button finishes the activity.
        showAlertDialog(R.string.alert_not_found_message_watch);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.w(TAG, "onConnectionFailed");
        // Every failure shows the alert first. The checks below only pick the extra log line and
        // whether to add the Play services update toast, which three of the codes share.
        showAlertDialog(R.string.alert_not_found_message_watch);
        if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
            Log.w(TAG, "onConnectionFailed_API_UNAVAILABLE");
        } else if (result.getErrorCode() == ConnectionResult.SERVICE_MISSING) {
            Log.w(TAG, "onConnectionFailed_SERVICE_MISSING");
            Toast.makeText(this,
                    getResources().getString(R.string.google_play_services_update_notify),
                    Toast.LENGTH_LONG).show();
        } else if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Log.w(TAG, "onConnectionFailed_SERVICE NEED TO UPDATE");
            Toast.makeText(this,
                    getResources().getString(R.string.google_play_services_update_notify),
                    Toast.LENGTH_LONG).show();
        } else if (result.getErrorCode() == ConnectionResult.SERVICE_DISABLED) {
            Log.w(TAG, "onConnectionFailed_SERVICE_DISABLED");
            Toast.makeText(this,
                    getResources().getString(R.string.google_play_services_update_notify),
                    Toast.LENGTH_LONG).show();
        } else {
            Log.w(TAG, "ConnectionResult.getErrorCode(): " + result.getErrorCode());
        }
    }

    /*
     * Implement DataListener
     */
    @Override
    public void onDataChanged(DataEventBuffer event) {
        FreezableUtils.freezeIterable(event);

        // Only TYPE_CHANGED items are handled, and deletions are ignored. Paths are compared
        // exactly, so an item at MAIL_COMMAND_PATH is never parsed as a mail even though it lies
        // under MAIL_PATH.
        for (DataEvent dataEvent : event) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = dataEvent.getDataItem();
                String path = dataItem.getUri().getPath();
                DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();

                if (path.compareTo(WearCommands.MAIL_PATH) == 0) {
                    WearController.WearMessage wearMail = new WearController.WearMessage(dataMap);
                    // Each mail item is appended and restarts the debounce; the pager sees the
                    // list only when the refresh runs.
                    mMessages.add(wearMail);

                    resetRetrieveMessagePostDelayed();
                } else if (path.compareTo(WearCommands.MAIL_COMMAND_PATH) == 0) {
                    // An empty-mail reply from the mobile side shows a toast on the UI thread;
                    // other command strings on this path are ignored.
                    if (dataMap.getString(WearCommands.MAIL_COMMAND_STRING_KEY)
                            .compareTo(WearCommands.STATE_EMPTY_MAIL) == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.empty_mail),
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }
            } else if (dataEvent.getType() == DataEvent.TYPE_DELETED) {
            }
        }
    }

    /**
     * Writes the command as a data item at the given path, with the result arriving
     * asynchronously. The current time is added so each put differs from the last. The Data Layer
     * only delivers a data item change when its content changes, so a repeated identical command
     * would otherwise not reach the peer.
     */
    public void sendCommandToMobile(String path, final String command) {
        Log.i(TAG, "Send command: " + path + "/" + command);
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(path);
        Long currentTime = (new Date()).getTime();
        putDataMapReq.getDataMap().putLong(WearCommands.DATA_LONG_TIME, currentTime);
        putDataMapReq.getDataMap().putString(WearCommands.MAIL_COMMAND_STRING_KEY, command);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient,
                putDataReq);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(final DataApi.DataItemResult result) {
                // On failure, the client's connection state separates a failure on the peer side
                // from one in the local client; both are toasted and logged.
                if (result.getStatus().isSuccess()) {
                    Log.d(TAG, "send Command message SUCCESS, URI=" + result.getDataItem().getUri()
                            + ", data=" + result.getDataItem().getData().toString()
                            );
                } else {
                    // Log an error
                    if (mGoogleApiClient.isConnected()) {
                        Toast.makeText(getApplicationContext(),
                                "Send Command Peer : Put data item failed. Connection ok.",
                                Toast.LENGTH_LONG).show();
                        Log.w(TAG,
                                "send Command Peer : Put data item failed. Connection ok. --> "
                                        + result.getStatus());
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "send Command GoogleApiClient : Put data item failed.",
                                Toast.LENGTH_LONG).show();
                        Log.w(TAG,
                                "send Command GoogleApiClient : Put data item failed. --> "
                                        + result.getStatus());
                    }
                }
            }
        });
    }

    /**
     * Sends a request the caller has already built, for example with WearMessage.putToDataMap.
     * Unlike sendCommandToMobile it adds no timestamp, so what changes between puts depends
     * entirely on the caller.
     */
    public void sendDataToMobile(PutDataRequest putDataReq) {
        Log.i(TAG, "Send DataItem");
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient,
                putDataReq);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(final DataApi.DataItemResult result) {
                if (result.getStatus().isSuccess()) {
                    Log.d(TAG,
                            "send Data message SUCCESS, URI=" + result.getDataItem().getUri());
                } else {
                    // Log an error
                    if (mGoogleApiClient.isConnected()) {
                        Toast.makeText(getApplicationContext(),
                                "Send mail Peer : Put data item failed. Connection ok.",
                                Toast.LENGTH_LONG).show();
                        Log.w(TAG,
                                "Send mail Peer : Put data item failed. Connection ok. --> "
                                        + result.getStatus());
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Send mail Peer: GoogleApiClient : Put data item failed.",
                                Toast.LENGTH_LONG).show();
                        Log.w(TAG,
                                "Send mail Peer: GoogleApiClient : Put data item failed. --> "
                                        + result.getStatus());
                    }
                }
            }
        });
    }

    /*
     * Implement MessageListener
     */
    @Override
    public void onMessageReceived(final MessageEvent event) {
        // The message path itself is the command, and only the reset command is acted on. The work
        // moves to the UI thread because it touches the adapter. mIsFirstSetAdapter stays false,
        // so the mails of the next sync go through updateRows.
        final String action = event.getPath();
        if (action.equals(WearCommands.MAIL_COMMAND_RESET)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearMessageList();
                    showLoading();

                    if (mMessageListAdapter != null) {
                        mMessageListAdapter.resetRows();
                        mMessageListAdapter.clearAllMessages();
                    }
                }
            });
        }
    }

    /**
     * Returns early with a warning when the client is null or not connected; otherwise it sends
     * and only logs the result.
     */
    private void sendMessageToMobile(final String action, final byte[] data) {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            Log.w(TAG, "googleApiClient hasn't ready");
            return;
        }

        Wearable.MessageApi.sendMessage(mGoogleApiClient, "WearEmail",
                action, data).setResultCallback(
                        new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(final MessageApi.SendMessageResult sendMessageResult) {
                            if (sendMessageResult.getStatus().isSuccess()) {
                                Log.i(TAG, "send Message Success");
                            } else {
                                // Log an error
                                if (mGoogleApiClient.isConnected()) {
                                    Log.w(TAG, "Peer : Send message failed. Check connection. --> "
                                                    + sendMessageResult.getStatus());
                                } else {
                                    Log.w(TAG,
                                            "GoogleApiClient : Send message failed. --> "
                                                    + sendMessageResult.getStatus());
                                }
                            }
                        }
                });
    }

    public void clearMessageList() {

        mMessages.clear();

    }

    /**
     * Uses the adapter, so it may only be called after the first refresh has run initializePager.
     */
    public void removeOneMessage(String messageId) {
        mIsDeleteMessage = true;
        mMessageListAdapter.removeOneMessageFragment(messageId);
    }

    /**
     * Does nothing before onCreate assigns mPager. After moving, the adapter is told its data
     * changed so pages are rebuilt.
     */
    public void setCurrentItem(int x, int y, boolean smooth) {
        if (mPager != null) {
            mPager.setCurrentItem(x, y, smooth);
            mPager.getAdapter().notifyDataSetChanged();
        }
    }

    public void setInsideWearEmailFlag(boolean isInsideWearEmail) {
        mIsInsideWearEmail = isInsideWearEmail;
    }

    public boolean getIsInsideWearEmail() {
        return mIsInsideWearEmail;
    }

    /**
     * Only the two title ids pick a title and message. Any other id, including the one both
     * connection callbacks pass, leaves them unset. Either way OK dismisses the dialog and
     * finishes the activity.
     */
    private void showAlertDialog(int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        switch (type) {
            case R.string.alert_not_found_title:
                builder.setTitle(R.string.alert_not_found_title);
                builder.setMessage(R.string.alert_not_found_message_phone);
                break;
            case R.string.alert_nobtpaired_title:
                builder.setTitle(R.string.alert_nobtpaired_title);
                builder.setMessage(R.string.alert_nobtpaired_message_phone);
                break;
            default:
                break;
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                WearActivity.this.finish();
            }
        });
        builder.show();
    }
}
