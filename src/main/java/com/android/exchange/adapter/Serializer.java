package com.android.exchange.adapter;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an Exchange ActiveSync request as WBXML; tags are numbered as Parser reads them (code
 * page times 64 plus token).
 */
public class Serializer {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private int mPage = 0;
    private int mDepth = 0;

    public Serializer() {
        // WBXML 1.3, unknown public id, UTF-8, no string table
        mOut.write(0x03);
        mOut.write(0x01);
        mOut.write(0x6A);
        mOut.write(0x00);
    }

    private void tag(int tag, boolean hasContent) {
        int page = tag >> 6;
        if (page != mPage) {
            mOut.write(0x00);
            mOut.write(page);
            mPage = page;
        }
        mOut.write((tag & 0x3F) | (hasContent ? 0x40 : 0));
    }

    public Serializer start(int tag) {
        tag(tag, true);
        mDepth++;
        return this;
    }

    public Serializer end() {
        if (mDepth == 0) {
            throw new IllegalStateException("No tag is open");
        }
        mOut.write(0x01);
        mDepth--;
        return this;
    }

    /** A tag without content. */
    public Serializer empty(int tag) {
        tag(tag, false);
        return this;
    }

    /** A tag holding the text. */
    public Serializer text(int tag, String text) {
        start(tag);
        mOut.write(0x03);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        mOut.write(bytes, 0, bytes.length);
        mOut.write(0x00);
        return end();
    }

    /** The value under the key as a tag's text, or an empty tag when there is none. */
    public void writeValue(ContentValues values, String key, int tag) {
        String value = values.getAsString(key);
        if (value == null || value.length() == 0) {
            empty(tag);
        } else {
            text(tag, value);
        }
    }

    /** Checks every tag was closed. */
    public void done() throws IOException {
        if (mDepth != 0) {
            throw new IOException(mDepth + " tags left open");
        }
    }

    public byte[] toByteArray() {
        return mOut.toByteArray();
    }
}
