package com.android.emailcommon.service;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * An Exchange account's out of office settings: the state, its period and the replies, one for
 * each audience (0 internal, 1 known external, 2 other external senders).
 */
public class OOFSettings {
    public static class OOFMessage {
        public final int mType;
        public final int mEnabled;
        public final String mReplyMessage;
        public final String mBodyType;

        OOFMessage(int type, int enabled, String replyMessage, String bodyType) {
            mType = type;
            mEnabled = enabled;
            mReplyMessage = replyMessage;
            mBodyType = bodyType;
        }
    }

    public final int mState;
    public final Time mStartTime;
    public final Time mEndTime;
    public List<OOFMessage> mMessages;

    public OOFSettings(int state, Time startTime, Time endTime) {
        mState = state;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public void addOofMessage(int type, int enabled, String replyMessage, String bodyType) {
        if (mMessages == null) {
            mMessages = new ArrayList<OOFMessage>();
        }
        mMessages.add(new OOFMessage(type, enabled, replyMessage, bodyType));
    }
}
