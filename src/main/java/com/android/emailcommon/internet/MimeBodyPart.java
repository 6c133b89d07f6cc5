/*
 * Adapts one jakarta.mail.Part to the app's Part interface. Each getter calls the wrapped part and
 * turns Jakarta's MessagingException, and IOException where it can occur, into the app's
 * MessagingException through wrap. getMimeType and getCharset instead turn a missing or
 * unparseable Content-Type into defaults, so they never fail on a bad header. mPart is
 * package-visible so that MimeMessage and MimeUtility can reach the underlying part.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

import jakarta.mail.internet.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Part backed by a Jakarta Mail part, as parsed from a stream or fetched from a server.
 */
public class MimeBodyPart implements Part {
    final jakarta.mail.Part mPart;

    public MimeBodyPart(jakarta.mail.Part part) {
        mPart = part;
    }

    /**
     * The original exception stays as the cause, and its toString, class name plus message,
     * becomes the message.
     */
    static MessagingException wrap(Exception e) {
        return new MessagingException(e.toString(), e);
    }

    public Body getBody() throws MessagingException {
        // The Body holds no bytes; every getInputStream call goes back to mPart for the content.
        return new Body() {
            public InputStream getInputStream() throws MessagingException {
                try {
                    return mPart.getInputStream();
                } catch (IOException | jakarta.mail.MessagingException e) {
                    throw wrap(e);
                }
            }

            public void writeTo(OutputStream out) throws IOException, MessagingException {
                InputStream in = getInputStream();
                try {
                    // The finally closes the input even when writing fails; out is left open for
                    // the caller.
                    in.transferTo(out);
                } finally {
                    in.close();
                }
            }
        };
    }

    public String getMimeType() throws MessagingException {
        try {
            String type = mPart.getContentType();
            // Parameters and case are dropped, so "Text/HTML; charset=UTF-8" gives "text/html".
            return type == null ? "text/plain" : new ContentType(type).getBaseType().toLowerCase();
        } catch (jakarta.mail.MessagingException e) {
            // An unparseable Content-Type is read as the RFC 2045 default.
            return "text/plain";
        }
    }

    /** The charset parameter of the Content-Type, or null. */
    public String getCharset() throws MessagingException {
        try {
            String type = mPart.getContentType();
            return type == null ? null : new ContentType(type).getParameter("charset");
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    public String getDisposition() throws MessagingException {
        try {
            return mPart.getDisposition();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public String getFileName() throws MessagingException {
        try {
            String name = mPart.getFileName();
            // decodeText turns RFC 2047 encoded words into plain text, for example
            // "=?UTF-8?Q?a_b.pdf?=" into "a b.pdf".
            return name == null ? null : jakarta.mail.internet.MimeUtility.decodeText(name);
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw wrap(e);
        }
    }

    public String getContentId() throws MessagingException {
        try {
            String[] ids = mPart.getHeader("Content-ID");
            if (ids == null || ids.length == 0) {
                return null;
            }
            // Only the first Content-ID header counts. After trimming, a leading "<" and a
            // trailing ">" are removed, so " <img1@x> " becomes "img1@x" and a bare id passes
            // unchanged.
            return ids[0].trim().replaceAll("^<|>$", "");
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public int getSize() throws MessagingException {
        try {
            // Jakarta Mail reports -1 when the size cannot be determined, and that value is passed
            // on unchanged.
            return mPart.getSize();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }
}
