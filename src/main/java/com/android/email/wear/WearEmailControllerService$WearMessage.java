/*
 * Carries one message's list fields from the phone to the watch and copies them into a Wearable
 * DataMap under fixed wear_ keys. The watch reads the values back from those same keys, so a key
 * must be renamed on both sides at once.
 */
package com.android.email.wear;

import com.google.android.gms.wearable.DataMap;

public final class WearEmailControllerService$WearMessage {
    public long accountKey;
    public String dateString;
    public String from;
    public String messageId;
    public long mailboxKey;
    public long mTimeStamp;
    /**
     * Holds the flagRead column value exactly as queried.
     */
    public int readFlag;
    public String snippet;
    public String subject;

    /**
     * Arguments are stored in order; sender goes to from, dateText to dateString and timeStamp to
     * mTimeStamp.
     */
    public WearEmailControllerService$WearMessage(long timeStamp, String dateText, String subject, String messageId, long mailboxKey, long accountKey, String sender, String snippet, int readFlag) {
        super();
        this.mTimeStamp = timeStamp;
        this.dateString = dateText;
        this.subject = subject;
        this.messageId = messageId;
        this.mailboxKey = mailboxKey;
        this.accountKey = accountKey;
        this.from = sender;
        this.snippet = snippet;
        this.readFlag = readFlag;
        return;
    }

    /**
     * Writes into the caller's map and returns the same map. A value already stored under one of
     * these keys is replaced, so a reused map ends up holding only this message's fields.
     */
    public DataMap fillDataMap(DataMap map) {
        map.putLong("wear_timestamp", this.mTimeStamp);
        map.putString("wear_date_string", this.dateString);
        map.putString("wear_subject", this.subject);
        map.putString("wear_message_id", this.messageId);
        map.putLong("wear_mailbox_key", this.mailboxKey);
        map.putLong("wear_account_key", this.accountKey);
        map.putString("wear_from", this.from);
        map.putString("wear_snippet", this.snippet);
        map.putInt("wear_read_flag", this.readFlag);
        return map;
    }
}
