package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.email.Controller;
import com.android.email.RefreshManager;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The compose screen, started as the message view starts it, sending through the Outbox to a
 * GreenMail SMTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {
    private static final int SUBJECT = 2131755221;
    private static final int BODY = 2131755222;
    static final int SEND = 2131755576;

    GreenMail mServer;
    Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp") });
        mServer.start();
        mServer.setUser("me@example.test", "me", "secret");
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        // The user has let the app read the contacts (compose asks before sending)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        for (Class<?> singleton : new Class<?>[] { Controller.class, RefreshManager.class }) {
            Field f = singleton.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    long createAccount() throws Exception {
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        account.mHostAuthRecv = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthRecv, "imap://me:secret@127.0.0.1:1");
        account.mHostAuthSend = new HostAuth();
        HostAuth.setFromUri(account.mHostAuthSend,
                "smtp://me:secret@127.0.0.1:" + mServer.getSmtp().getPort());
        account.save(mContext);
        return account.mId;
    }

    long createMessage(long accountId) {
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = accountId;
        inbox.mType = 0;
        inbox.mDisplayName = "Inbox";
        inbox.save(mContext);
        EmailContent$Message msg = new EmailContent$Message();
        msg.mAccountKey = accountId;
        msg.mMailboxKey = inbox.mId;
        msg.mFrom = "You <you@example.test>";
        msg.mTo = "me@example.test";
        msg.mSubject = "Lunch";
        msg.mText = "Shall we meet at noon?";
        msg.mTimeStamp = System.currentTimeMillis();
        msg.mFlagLoaded = 1;
        msg.save(mContext);
        return msg.mId;
    }

    /** Lets the background loads and saves finish and their results reach the screen. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void replyReachesTheServerWithReAndTheQuotedText() throws Exception {
        long messageId = createMessage(createAccount());
        Intent intent = new Intent(mContext, MessageCompose.class)
                .setAction("com.teltario.email.intent.action.REPLY").putExtra("message_id", messageId);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        settle();
        assertEquals("Re: Lunch", ((EditText) compose.findViewById(SUBJECT)).getText().toString());
        ((EditText) compose.findViewById(BODY)).setText("Yes, noon is fine.");

        compose.onOptionsItemSelected(new RoboMenuItem(SEND));
        for (int i = 0; i < 30 && mServer.getReceivedMessages().length == 0; i++) {
            settle();
        }
        MimeMessage[] received = mServer.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Re: Lunch", received[0].getSubject());
        assertEquals("you@example.test", received[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        String body = GreenMailUtil.getBody(received[0]);
        assertTrue(body, body.contains("Yes, noon is fine."));
        assertTrue(body, body.contains("Shall we meet at noon?"));
    }

    @Test
    public void newMessageWithNoRecipientIsRefused() throws Exception {
        long accountId = createAccount();
        Intent intent = new Intent(mContext, MessageCompose.class).putExtra("account_id", accountId);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        settle();
        ((EditText) compose.findViewById(SUBJECT)).setText("Hello");

        compose.onOptionsItemSelected(new RoboMenuItem(SEND));
        settle();
        assertEquals("Add at least one recipient.", ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        assertEquals(0, mServer.getReceivedMessages().length);
    }
}
