package com.android.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What a message list is narrowed to: a query text matched against senders, recipients,
 * subjects (and for CRITERIA_ALL, snippets), searched from one mailbox. criteria picks the
 * columns of a search, filterType those of a list filter and listMode which parts a list row
 * highlights; the three share one numbering.
 */
public class MessageFilter implements Parcelable {
    public static final int CRITERIA_ALL = 0;
    public static final int CRITERIA_FROM = 1;
    public static final int CRITERIA_TO = 2;
    public static final int CRITERIA_SUBJECT = 3;

    public static final int TYPE_ALL = CRITERIA_ALL;
    public static final int TYPE_FROM = CRITERIA_FROM;
    public static final int TYPE_TO = CRITERIA_TO;
    public static final int TYPE_SUBJECT = CRITERIA_SUBJECT;

    public static final int FILTER_ALL = CRITERIA_ALL;
    public static final int FILTER_SENDER = CRITERIA_FROM;
    public static final int FILTER_RECIPIENT = CRITERIA_TO;
    public static final int FILTER_SUBJECT = CRITERIA_SUBJECT;
    /** A list without a filter highlights nothing. */
    public static final int DEFAULT_LIST_MODE = -1;

    /** The mailbox the search or filter started from. */
    public final long mailboxId;
    /** The text as the user typed it. */
    public final String mQueryString;
    /** The text matched, trimmed. */
    public final String keyword;
    public final int criteria;
    public final int filterType;
    public final int listMode;
    /** The conversation topic a filtered list is limited to, or null. */
    public final String threadTopic;

    public MessageFilter(long mailboxId, String queryString, int criteria, String threadTopic) {
        this.mailboxId = mailboxId;
        this.mQueryString = queryString;
        this.keyword = queryString == null ? "" : queryString.trim();
        this.criteria = criteria;
        this.filterType = criteria;
        this.listMode = criteria;
        this.threadTopic = threadTopic;
    }

    public static boolean areEqual(MessageFilter a, MessageFilter b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.mailboxId == b.mailboxId && a.criteria == b.criteria
                && TextUtils.equals(a.mQueryString, b.mQueryString)
                && TextUtils.equals(a.threadTopic, b.threadTopic);
    }

    @Override
    public String toString() {
        return "[MessageFilter " + mailboxId + " " + criteria + " \"" + mQueryString + "\"]";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mailboxId);
        dest.writeString(mQueryString);
        dest.writeInt(criteria);
        dest.writeString(threadTopic);
    }

    public static final Parcelable.Creator<MessageFilter> CREATOR =
            new Parcelable.Creator<MessageFilter>() {
        public MessageFilter createFromParcel(Parcel in) {
            return new MessageFilter(in.readLong(), in.readString(), in.readInt(),
                    in.readString());
        }

        public MessageFilter[] newArray(int size) {
            return new MessageFilter[size];
        }
    };
}
