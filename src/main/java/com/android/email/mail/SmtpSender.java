package com.android.email.mail;

import android.content.Context;

import com.android.email.mail.store.ServerStore;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import jakarta.mail.Session;
import jakarta.mail.Transport;

/**
 * Sends messages through the SMTP server of an account's outgoing HostAuth.
 */
public class SmtpSender {
    private final Context mContext;
    private final HostAuth mHost;

    public SmtpSender(Context context, Account account) throws MessagingException {
        // The HostAuth the account holds (one being set up, or signed in again, has it unsaved),
        // else the saved one.
        mContext = context;
        mHost = account.mHostAuthSend != null ? account.mHostAuthSend
                : HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeySend);
        if (mHost == null) {
            throw new MessagingException("No outgoing server for " + account.mDisplayName);
        }
    }

    /** Sends a built message (headers saved) to every To, Cc and Bcc recipient. */
    public void sendMessage(MimeMessage message) throws MessagingException {
        send(message);
    }

    /** Connects and logs in to check the settings, then hangs up. */
    public void checkSettings() throws MessagingException {
        send(null);
    }

    private void send(MimeMessage message) throws MessagingException {
        try {
            java.util.Properties props = ServerStore.sessionProperties("smtp", mHost);
            boolean auth = mHost.mLogin != null && mHost.mLogin.length() > 0;
            props.put("mail.smtp.auth", Boolean.toString(auth));
            String secret = auth ? ServerStore.loginSecret(mContext, "smtp", mHost, props) : null;
            Transport transport = Session.getInstance(props).getTransport("smtp");
            transport.connect(mHost.mAddress, mHost.mPort, auth ? mHost.mLogin : null, secret);
            try {
                if (message != null) {
                    jakarta.mail.Message m = message.getMessage();
                    transport.sendMessage(m, m.getAllRecipients());
                }
            } finally {
                transport.close();
            }
        } catch (jakarta.mail.AuthenticationFailedException e) {
            // Type 5: the server refused the login.
            throw new MessagingException(5, e.toString(), e);
        } catch (jakarta.mail.MessagingException e) {
            // Type 1: the server could not be reached or refused the message.
            throw new MessagingException(1, e.toString(), e);
        }
    }
}
