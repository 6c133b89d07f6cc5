// Stand-in for Google Play services' com.google.android.gms.common.api.Status: the status code of
// one call; a call that returns nothing else returns its Status.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int API_NOT_CONNECTED = 17;
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private final int mStatusCode;
    private final String mMessage;

    public Status(int statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + (mMessage == null ? "" : ", message=" + mMessage) + "}";
    }
}
