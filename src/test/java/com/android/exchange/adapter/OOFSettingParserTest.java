/*
 * Feeds hand-built WBXML Settings answers to OOFSettingParser for an account saved in
 * EmailProvider. A successful Oof Get must be written to the account's out-of-office columns, and
 * a refused request must make parse return false. setUp runs before each test, so every test gets
 * a freshly saved account with an id; the parse helper passes it to the parser inside an
 * EasSyncService.
 */
package com.android.exchange.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.EasSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * The server's WBXML answer to a Settings Oof Get, read into the account's out of office
 * columns.
 */
@RunWith(RobolectricTestRunner.class)
public class OOFSettingParserTest {
    Context mContext;
    Account mAccount;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        mAccount = new Account();
        mAccount.mDisplayName = "Work";
        mAccount.mEmailAddress = "me@example.test";
        mAccount.save(mContext);
    }

    /** What the parser makes of the server's answer for the account. */
    boolean parse(Serializer answer) throws Exception {
        // The parser reads the serialized bytes through a stream, in the same way as it would read
        // a server's response body.
        return new OOFSettingParser(new ByteArrayInputStream(answer.toByteArray()),
                new EasSyncService(mContext, mAccount)).parse();
    }

    @Test
    public void oofGetResponseUpdatesAccount() throws Exception {
        Serializer answer = new Serializer();
        answer.start(1157).text(1158, "1");                      // Settings, Status
        answer.start(1161).text(1158, "1").start(1159);          // Oof, Status, Get
        answer.text(1162, "1");                                  // OofState
        // Both times are UTC with milliseconds; only the start time's prefix is checked later, so
        // its stored form may differ after the seconds.
        answer.text(1163, "2026-12-20T08:00:00.000Z").text(1164, "2026-12-27T18:00:00.000Z");
        answer.start(1165).empty(1166);                          // OofMessage, AppliesToInternal
        // The reply goes in as HTML with tags, but the stored reply is checked as plain text, so
        // the parser has to strip the markup; the body type text is stored as given.
        answer.text(1170, "<p>Back on <b>Monday</b></p>").text(1171, "HTML");
        // Four ends close OofMessage, Get, Oof and Settings in turn.
        answer.end().end().end().end();

        assertTrue(parse(answer));
        Account stored = Account.restoreAccountWithId(mContext, mAccount.mId);
        // OofState 1 is stored unchanged in mOofState.
        assertEquals(1, stored.mOofState);
        assertEquals("Back on Monday", stored.mOofReplyMessage.trim());
        assertEquals("HTML", stored.mOofBodyType);
        assertTrue(stored.mOofStartTime.startsWith("2026-12-20T08:00:00"));
    }

    @Test
    public void refusedSettingsRequestFails() throws Exception {
        // The server refuses the whole Settings request (status 2) and sends no Oof answer
        Serializer answer = new Serializer();
        answer.start(1157).text(1158, "2").end();

        // A failing top-level status has to make parse return false rather than throw.
        assertFalse(parse(answer));
    }
}
