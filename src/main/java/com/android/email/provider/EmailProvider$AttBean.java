/*
 * Pairs an attachment id with the flags queued for it until the batch is flushed; toString prints
 * both values.
 */
package com.android.email.provider;

class EmailProvider$AttBean {
    long mId;
    int mFlags;

    public EmailProvider$AttBean(long id, int flags) {
        mId = id;
        mFlags = flags;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("ID:");
        buf.append(mId);
        buf.append(" Flags:");
        buf.append(mFlags);
        return buf.toString();
    }
}
