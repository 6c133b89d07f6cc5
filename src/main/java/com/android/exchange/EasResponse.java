/*
 * Wraps one open HTTP connection and reads status, headers and body from it; whoever gets a
 * response must call close, which disconnects.
 */
package com.android.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The server's answer to one command: its HTTP status and its WBXML body.
 */
public class EasResponse {
    private final HttpURLConnection mConnection;

    EasResponse(HttpURLConnection connection) {
        mConnection = connection;
    }

    /**
     * getResponseCode sends the request if it has not gone yet and blocks until the answer's
     * status line arrives.
     */
    public int getStatus() throws IOException {
        return mConnection.getResponseCode();
    }

    public String getHeader(String name) {
        return mConnection.getHeaderField(name);
    }

    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    public void close() {
        mConnection.disconnect();
    }
}
