package com.android.emailcommon.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a Part, readable decoded through getInputStream.
 */
public interface Body {
    public InputStream getInputStream() throws MessagingException;

    public void writeTo(OutputStream out) throws IOException, MessagingException;
}
