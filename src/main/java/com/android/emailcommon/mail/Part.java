package com.android.emailcommon.mail;

/**
 * One part of a MIME message, or the message itself.
 */
public interface Part {
    public Body getBody() throws MessagingException;

    /** The lower-case base type, such as "text/plain". */
    public String getMimeType() throws MessagingException;

    public String getDisposition() throws MessagingException;

    public String getFileName() throws MessagingException;

    /** The Content-ID without its angle brackets, or null. */
    public String getContentId() throws MessagingException;

    /** The encoded size in bytes, or -1 when unknown. */
    public int getSize() throws MessagingException;
}
