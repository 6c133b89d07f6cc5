package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;

import jakarta.mail.Flags;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * A whole MIME message: parsed from a stream, fetched from a server folder (then it carries the
 * server's uid and flags), or built for sending.
 */
public class MimeMessage extends MimeBodyPart {
    private final String mUid;

    public MimeMessage(InputStream in) throws MessagingException {
        this(parse(in), null);
    }

    public MimeMessage(jakarta.mail.Message message, String uid) {
        super(message);
        mUid = uid;
    }

    private static jakarta.mail.Message parse(InputStream in) throws MessagingException {
        try {
            return new jakarta.mail.internet.MimeMessage(
                    Session.getInstance(new Properties()), in);
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** The Jakarta Mail message this one stands for, as the store and sender hand it on. */
    public jakarta.mail.Message getMessage() {
        return (jakarta.mail.Message) mPart;
    }

    /** The server's id for the message in its folder, or null for a message from a stream. */
    public String getUid() {
        return mUid;
    }

    public String getSubject() throws MessagingException {
        try {
            return getMessage().getSubject();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public String getMessageId() throws MessagingException {
        try {
            String[] ids = getMessage().getHeader("Message-ID");
            return ids == null || ids.length == 0 ? null : ids[0].trim();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** The date the message was sent, else the date the server received it, else 0. */
    public long getSentDate() throws MessagingException {
        try {
            Date date = getMessage().getSentDate();
            if (date == null) {
                date = getMessage().getReceivedDate();
            }
            return date == null ? 0 : date.getTime();
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    /** Sender addresses, packed as Address.pack does. */
    public String getFrom() throws MessagingException {
        try {
            return pack(getMessage().getFrom());
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public String getReplyTo() throws MessagingException {
        try {
            return pack(getMessage().getReplyTo());
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public String getRecipients(RecipientType type) throws MessagingException {
        try {
            return pack(getMessage().getRecipients(type));
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    public boolean isSet(Flags.Flag flag) throws MessagingException {
        try {
            return getMessage().isSet(flag);
        } catch (jakarta.mail.MessagingException e) {
            throw wrap(e);
        }
    }

    private static String pack(jakarta.mail.Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        Address[] result = new Address[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i] instanceof InternetAddress) {
                InternetAddress a = (InternetAddress) addresses[i];
                result[i] = new Address(a.getAddress(), a.getPersonal());
            } else {
                result[i] = new Address(addresses[i].toString(), null);
            }
        }
        return Address.pack(result);
    }
}
