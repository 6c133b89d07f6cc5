/*
 * Declares the connection a Store uses to reach its server. It covers opening, closing and
 * reopening, host, port and socket settings, raw streams, and line-based reads and command writes.
 * copy returns a separate Transport instance.
 */
package com.android.email.mail;

import com.android.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Connection used by a Store to talk to its server.
 */
public interface Transport extends Cloneable {

    /**
     * Get a copy of the transport.
     */
    public abstract Transport copy();
    public abstract void open() throws MessagingException;
    public abstract void close();
    public abstract boolean isOpen();
    public abstract boolean isReady();

    public abstract String getHost();

    public abstract void setHost(String host);
    public abstract void setPort(int port);
    public abstract void setKeepAlive(int t, boolean enabled);
    public abstract void setSoTimeout(int s) throws SocketException;

    public abstract InputStream getInputStream();
    public abstract OutputStream getOutputStream();

    public abstract String readLine() throws IOException;

    public abstract void writeCommand(final String command, final String prefix) throws IOException;

    public abstract InetAddress getLocalAddress();
    /**
     * Opening and reopening report failure as MessagingException, while readLine and writeCommand
     * throw IOException.
     */
    public abstract void reopen() throws MessagingException;

}
