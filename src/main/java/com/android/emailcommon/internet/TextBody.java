package com.android.emailcommon.internet;

import android.util.Base64;

import com.android.emailcommon.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A <code>Body</code> that is composed of text data. It is written out
 * as a base64 stream.
 */
public class TextBody implements Body {
    String text;

    /**
     * text must be non-null. Both readers call getBytes on it.
     */
    public TextBody(String _text) {
        text = _text;
    }

    /**
     * Returns an <code>InputStream</code> for reading the contents of the
     * body.
     */
    public InputStream getInputStream() {
        try {
            // Every Java platform must support UTF-8, so the null return is not expected.
            byte[] data = text.getBytes("UTF-8");
            return new ByteArrayInputStream(data);
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Unlike getInputStream, this writes base64 of the UTF-8 bytes, with CRLF line breaks.
     */
    public void writeTo(OutputStream out) throws IOException {
        byte[] useEncoding = text.getBytes("UTF-8");
        out.write(Base64.encode(useEncoding, Base64.CRLF));
    }
}
