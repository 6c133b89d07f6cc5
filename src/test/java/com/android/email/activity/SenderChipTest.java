package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.android.email.DeviceContacts;
import com.android.email.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sender of received mail: a chip in the message view, and an address the suggestions offer. */
@RunWith(RobolectricTestRunner.class)
public class SenderChipTest {
    final MailScreensTest mScreens = new MailScreensTest();

    @Before
    public void setUp() throws Exception {
        mScreens.setUp();
        DeviceContacts.install();
    }

    @After
    public void tearDown() {
        mScreens.tearDown();
    }

    @Test
    public void theSendersChipOffersMailCopyAndTheContactCard() throws Exception {
        mScreens.deliver("Hello", "First message");
        mScreens.account();
        Activity a = MailScreensTest.start();
        MailScreensTest.waitFor("the inbox", () -> MailScreensTest.subjects(a).contains("Hello"));
        MailScreensTest.tapRow(a, "Hello");
        MailScreensTest.waitFor("the message", () -> MailScreensTest.shownMessage(a)[2].contains("First message"));

        a.findViewById(R.id.from).performClick();
        MessageComposeTest.settle();
        assertEquals("[Send message, Copy, View contact card, Create contact, Add to contact, Add to group]",
                RecipientChipsTest.actions().toString());
        RecipientChipsTest.pick("Send message");
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("you@example.test", mail.getData().getSchemeSpecificPart());

        a.findViewById(R.id.from).performClick();
        MessageComposeTest.settle();
        RecipientChipsTest.pick("Copy");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("you@example.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theSenderOfReceivedMailBecomesARecentAddress() throws Exception {
        mScreens.deliver("Hello", "First message");
        mScreens.account();
        Activity a = MailScreensTest.start();
        MailScreensTest.waitFor("the inbox", () -> MailScreensTest.subjects(a).contains("Hello"));

        assertEquals("[you@example.test]", RecipientChipsTest.recent(mScreens.mContext, "yo").toString());
    }
}
