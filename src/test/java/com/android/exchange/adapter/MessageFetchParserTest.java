/*
 * Builds a WBXML Fetch answer with Serializer and feeds it to MessageFetchParser for a truncated
 * message saved in EmailProvider. It then checks the stored body, the snippet and the truncated
 * flag. The ServerId in the answer is the one the saved message carries.
 */
package com.android.exchange.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.exchange.EasSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * An ItemOperations Fetch answer gives a truncated message its whole body and a new snippet.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFetchParserTest {
    @Test
    public void fetchedBodyReplacesTruncatedOne() throws Exception {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mEmailAddress = "me@example.test";
        // The account's protocol version reaches the parser through the EasSyncService built from
        // this account.
        account.mProtocolVersion = "14.1";
        account.save(context);
        EmailContent$Message message = new EmailContent$Message();
        message.mAccountKey = account.mId;
        message.mServerId = "5:1";
        message.mSubject = "Plans";
        message.mHtml = "<p>The first li";
        // Saved as truncated with a partial HTML body, so the test can see both the body and the
        // flag replaced.
        message.mTruncated = 1;
        message.save(context);

        Serializer answer = new Serializer();
        answer.start(1285).text(1293, "1");                      // ItemOperations, Status
        answer.start(1294).start(1286).text(1293, "1");          // Response, Fetch, Status
        answer.text(13, "5:1").start(1291);                      // ServerId, Properties
        // The full HTML given here is what the message's Body row must hold after parsing.
        answer.start(1098).text(1094, "2").text(1099, "<p>The first line.</p><p>The second.</p>");
        // Five end calls close the five elements still open, innermost first; any count short of
        // that leaves the document unclosed.
        answer.end().end().end().end().end();

        assertTrue(new MessageFetchParser(new ByteArrayInputStream(answer.toByteArray()),
                new EasSyncService(context, account), message).parse());

        assertEquals("<p>The first line.</p><p>The second.</p>",
                EmailContent$Body.restoreBodyWithMessageId(context, message.mId).mHtmlContent);
        EmailContent$Message stored = EmailContent$Message.restoreMessageWithId(context, message.mId);
        // The new snippet is the visible text of the fetched HTML, with its two paragraphs joined
        // by a space.
        assertEquals("The first line. The second.", stored.mSnippet);
        // A full body having arrived, the message is no longer marked truncated.
        assertEquals(0, stored.mTruncated);
    }
}
