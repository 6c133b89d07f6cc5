package com.android.emailcommon.internet;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

import jakarta.mail.Multipart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class MimeUtility {

    // True when mimeType matches one of the patterns: a whole type, a family such as "image/*",
    // or "*/*" for any type.
    public static boolean mimeTypeMatches(String mimeType, String[] matchAgainst) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.toLowerCase();
        for (String pattern : matchAgainst) {
            String p = pattern.toLowerCase();
            if (p.equals("*/*") || p.equals(type)
                    || (p.endsWith("/*") && type.startsWith(p.substring(0, p.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the part tree: text/plain and text/html leaves that are not marked as attachments go
     * to viewables, every other leaf to attachments, in document order.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables,
            ArrayList<Part> attachments) throws MessagingException {
        jakarta.mail.Part p = ((MimeBodyPart) part).mPart;
        try {
            Object content = part.getMimeType().startsWith("multipart/") ? p.getContent() : null;
            if (content instanceof Multipart) {
                Multipart mp = (Multipart) content;
                for (int i = 0; i < mp.getCount(); i++) {
                    collectParts(new MimeBodyPart(mp.getBodyPart(i)), viewables, attachments);
                }
                return;
            }
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw MimeBodyPart.wrap(e);
        }
        String mimeType = part.getMimeType();
        boolean text = mimeType.equals("text/plain") || mimeType.equals("text/html");
        if (text && !jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                && part.getFileName() == null) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    /** The decoded text of a text part, in its charset (UTF-8 when none or unknown). */
    public static String getTextFromPart(Part part) throws MessagingException {
        String charset = ((MimeBodyPart) part).getCharset();
        Charset cs;
        try {
            cs = charset == null ? Charset.forName("UTF-8") : Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            cs = Charset.forName("UTF-8");
        }
        try {
            InputStream in = part.getBody().getInputStream();
            try {
                return new String(in.readAllBytes(), cs);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw MimeBodyPart.wrap(e);
        }
    }
}
