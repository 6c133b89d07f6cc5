/*
 * Shows one message's sender, subject, date text and snippet on the expandable card in a row's
 * second column. The message comes in through the fragment arguments and is read in onCreate.
 * Because onCreate runs before onCreateContentView, the fields are filled before the text views
 * are set. The numeric id is exposed for callers.
 */
package com.teltario.email;

import com.android.email.R;
import android.os.Bundle;
import android.support.wearable.view.CardFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageViewCardFragment extends CardFragment {

    private String mSender;
    private String mSubject;
    private String mTime;
    private String mContent;
    private Long mMessageId;

    public TextView mSenderView, mSubjectView, mTimeView, mContentView;

    public MessageViewCardFragment() {}

    public MessageViewCardFragment(WearController.WearMessage msg) {
        Bundle args = new Bundle();
        args.putSerializable("wear_message", msg);
        setArguments(args);
    }

    /**
     * The card takes its message from the arguments, so one the system recreates through the
     * empty constructor shows it too.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WearController.WearMessage msg =
                (WearController.WearMessage) getArguments().getSerializable("wear_message");
        // Long.valueOf throws if the message id is not numeric.
        this.mMessageId = Long.valueOf(msg.mMessageId);
        this.mSender = msg.mFrom;
        this.mSubject = msg.mSubject;
        // The card shows the preformatted date string and the snippet, not a full body.
        this.mTime = msg.mDateString;
        this.mContent = msg.mSnippet;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.message_view_card_layout, container, false);

        mSenderView = (TextView) v.findViewById(R.id.message_view_sender);
        mSubjectView = (TextView) v.findViewById(R.id.message_view_subject);
        mTimeView = (TextView) v.findViewById(R.id.message_view_time);
        mContentView = (TextView) v.findViewById(R.id.message_view_content);

        mSenderView.setText(mSender);
        mSubjectView.setText(mSubject);
        mTimeView.setText(mTime);
        mContentView.setText(mContent);

        return v;
    }


    /**
     * Returns null until onCreate has read the message.
     */
    public Long getMessageId() {
        return mMessageId;
    }
}
