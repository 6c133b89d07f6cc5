/*
 * Defines WearMessage, the record for one mail, which travels between devices as a DataMap and is
 * ordered for display. Alongside it is a small controller that can hold an activity and a
 * GoogleApiClient. WearActivity builds a WearMessage from each incoming mail data item and sorts
 * the list with compareTo. The controller's send path needs init to supply the client first.
 */
package com.teltario.email;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.Serializable;
import java.util.Date;

public class WearController {

    /**
     * Set only by init, and null until then.
     */
    GoogleApiClient mGoogleApiClient;
    private Activity mActivity;

    /**
     * Serializable works because every field is a primitive or String. Comparable is raw, so
     * compareTo casts its argument and throws ClassCastException for anything that is not a
     * WearMessage.
     */
    public static final class WearMessage implements Comparable, Serializable {
        public static final String EXTRA_TIMESTAMP_KEY = "wear_timestamp";
        public static final String EXTRA_DATESTRING_KEY = "wear_date_string";
        public static final String EXTRA_SUBJECT_KEY = "wear_subject";
        public static final String EXTRA_MESSAGEID_KEY = "wear_message_id";
        public static final String EXTRA_MAILBOXKEY_KEY = "wear_mailbox_key";
        public static final String EXTRA_ACCOUNTKEY_KEY = "wear_account_key";
        public static final String EXTRA_FROM_KEY = "wear_from";
        public static final String EXTRA_SNIPPET_KEY = "wear_snippet";
        /**
         * Private unlike the other keys, yet both the constructor and putToDataMap use it, so the
         * round trip still carries the read flag.
         */
        private static final String EXTRA_READFLAG_KEY ="wear_read_flag";

        public long mTimeStamp;
        public String mDateString;
        public String mSubject;
        public String mMessageId;
        public long mMailboxKey;
        public long mAccountKey;
        public String mFrom;
        public String mSnippet;
        public int mReadFlag;

        public WearMessage(long mTimeStamp, String mDateString, String mSubject,
                String mMessageId, long mMailboxKey, long mAccountKey, String mFrom,
                String mSnippet, int mReadFlag) {
            this.mTimeStamp = mTimeStamp;
            this.mDateString = mDateString;
            this.mSubject = mSubject;
            this.mMessageId = mMessageId;
            this.mMailboxKey = mMailboxKey;
            this.mAccountKey = mAccountKey;
            this.mFrom = mFrom;
            this.mSnippet = mSnippet;
            this.mReadFlag = mReadFlag;
        }

        /**
         * Reads the nine keys written by putToDataMap; a missing key yields DataMap's default, 0
         * for numbers and null for strings.
         */
        public WearMessage(DataMap dataMap) {
            this(dataMap.getLong(EXTRA_TIMESTAMP_KEY), dataMap.getString(EXTRA_DATESTRING_KEY),
                    dataMap.getString(EXTRA_SUBJECT_KEY),
                    dataMap.getString(EXTRA_MESSAGEID_KEY),
                    dataMap.getLong(EXTRA_MAILBOXKEY_KEY), dataMap.getLong(EXTRA_ACCOUNTKEY_KEY),
                    dataMap.getString(EXTRA_FROM_KEY), dataMap.getString(EXTRA_SNIPPET_KEY),
                    dataMap.getInt(EXTRA_READFLAG_KEY));
        }

        /**
         * Writes into the caller's map and returns it, so the call can be chained onto a
         * PutDataMapRequest's map.
         */
        public DataMap putToDataMap(DataMap dataMap) {
            dataMap.putLong(EXTRA_TIMESTAMP_KEY, mTimeStamp);
            dataMap.putString(EXTRA_DATESTRING_KEY, mDateString);
            dataMap.putString(EXTRA_SUBJECT_KEY, mSubject);
            dataMap.putString(EXTRA_MESSAGEID_KEY, mMessageId);
            dataMap.putLong(EXTRA_MAILBOXKEY_KEY, mMailboxKey);
            dataMap.putLong(EXTRA_ACCOUNTKEY_KEY, mAccountKey);
            dataMap.putString(EXTRA_FROM_KEY, mFrom);
            dataMap.putString(EXTRA_SNIPPET_KEY, mSnippet);
            dataMap.putInt(EXTRA_READFLAG_KEY, mReadFlag);
            return dataMap;
        }

        /**
         * Orders by message id parsed as a number, descending, not by mTimeStamp. Example: ids "5"
         * and "9" give 9 - 5 = 4 when this is 5, so 5 sorts after 9. A non-numeric id throws
         * NumberFormatException.
         */
        @Override
        public int compareTo(Object another) {
            long anotherTimeStamp = Long.valueOf(((WearMessage) another).mMessageId);
            long thisTimeStamp = Long.valueOf(mMessageId);
            return (int) (anotherTimeStamp - thisTimeStamp);
        }

    }

    public WearController(Context context) {

    }

    public WearController(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must run before sendCommandToMobile, which passes mGoogleApiClient to putDataItem and reads
     * its connection state on failure.
     */
    public void init(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    /**
     * Same timestamped command put as WearActivity.sendCommandToMobile, but failures are only
     * logged, with no toast.
     */
    private void sendCommandToMobile(String path, final String command) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(path);
        Long currentTime = (new Date()).getTime();
        putDataMapReq.getDataMap().putLong(WearCommands.DATA_LONG_TIME, currentTime);
        putDataMapReq.getDataMap().putString(WearCommands.MAIL_COMMAND_STRING_KEY, command);
        Log.w("123", "[WearController] sendCommandToMobile command=" + command + ", time=" + currentTime);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient,
                putDataReq);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(final DataApi.DataItemResult result) {
                if (result.getStatus().isSuccess()) {
                    Log.w("123", "[WearController] send Commnad message SUCCESS, URI=" + result.getDataItem().getUri()
                            + ", data=" + result.getDataItem().getData().toString()
                            );
                } else {
                    // Log an error
                    if (mGoogleApiClient.isConnected()) {
                        Log.e("123",
                                "[WearController] send Commnad Peer : Put data item failed. Connection ok. --> "
                                        + result.getStatus());
                    } else {
                        Log.e("123",
                                "[WearController] send Commnad GoogleApiClient : Put data item failed. --> "
                                        + result.getStatus());
                    }
                }
            }
        });
    }
}
