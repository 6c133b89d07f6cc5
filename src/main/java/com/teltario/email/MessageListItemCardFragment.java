/*
 * Shows the sender and subject of one message as its card in the list column, with the subject
 * colored by read state: black when read, the theme color when unread. It is built from a message
 * rather than from arguments, so it saves its fields in the instance state bundle and restores
 * them in onCreate. MessageListAdapter flips its read flag and builds the read command sent to the
 * phone from it.
 */
package com.teltario.email;

import com.android.email.R;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.CardFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.Date;

public class MessageListItemCardFragment extends CardFragment {

    /**
     * Same values as WearMessage.mReadFlag and the adapter's row read state.
     */
    public static final int MESSAGE_UNREAD = 0;
    public static final int MESSAGE_READ = 1;

    private String  mSender, mSubject;
    private Long mMessageId;
    private int     mReadFlag;

    public TextView mSenderView, mSubjectView;

    public MessageListItemCardFragment() {}

    public MessageListItemCardFragment(WearController.WearMessage msg) {
        this.mMessageId = Long.valueOf(msg.mMessageId);
        this.mSender = msg.mFrom;
        this.mSubject = msg.mSubject;
        this.mReadFlag = msg.mReadFlag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when a saved id is present; otherwise the values set by the constructor
        // stay as they are.
        if (savedInstanceState != null && savedInstanceState.containsKey("wear_message_id")) {
            mMessageId = savedInstanceState.getLong("wear_message_id");
            mSender = savedInstanceState.getString("wear_from");
            mSubject = savedInstanceState.getString("wear_subject");
            mReadFlag = savedInstanceState.getInt("wear_read_flag");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no id, nothing is saved, so nothing is restored either.
        if (mMessageId != null) {
            outState.putLong("wear_message_id", mMessageId);
            outState.putString("wear_from", mSender);
            outState.putString("wear_subject", mSubject);
            outState.putInt("wear_read_flag", mReadFlag);
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.wear_message_list_item, container, false);

        mSenderView = (TextView) v.findViewById(R.id.message_list_item_sender);
        mSubjectView = (TextView) v.findViewById(R.id.message_list_item_subject);

        // Set subject color by read state.
        setSubjectTextReadColor(getActivity(), mReadFlag);
        mSenderView.setText(mSender);
        mSubjectView.setText(mSubject);

        return v;
    }

    public void setReadFlag(int flag) {
        mReadFlag = flag;
    }

    public void setSubjectTextReadColor(Context context, int readFlag) {
        // Before the view exists, mSubjectView is null and the call does nothing. The color then
        // comes from mReadFlag when the view is created, which is why the adapter also calls
        // setReadFlag.
        if (null != mSubjectView) {
            if (readFlag == MESSAGE_READ) {
                mSubjectView.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                mSubjectView.setTextColor(context.getResources().getColor(R.color.theme_color));
            }
        }
    }

    /**
     * Uses path "/mails/command", not ActionFragment's "/action", and sends the id as a long with
     * a fresh time so each put differs. The caller passes the command name.
     */
    public PutDataMapRequest createMessageReadRequest(String action) {

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/mails/command");
        Long currentTime = new Date().getTime();
        putDataMapReq.getDataMap().putLong("data_long_time", currentTime);
        putDataMapReq.getDataMap().putString("mail_command_string_key", action);
        putDataMapReq.getDataMap().putLong("wear_message_id", mMessageId);
        return putDataMapReq;
    }
}
