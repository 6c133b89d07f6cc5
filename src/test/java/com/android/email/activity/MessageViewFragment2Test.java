/*
 * Robolectric tests for the message view fragment, run against a registered email provider with a
 * saved account and inbox. setUp must run first, because the saveMessage helpers take their
 * account and mailbox keys from it. open puts the fragment into a bare activity, fires the web
 * view's page-finished callbacks, and polls the main looper until the fragment holds the message.
 * The tests then check what the fragment shows, its fetch of a partly synced message, its stepping
 * through a topic group, and how inline pictures are filled into a page.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.email.Controller;
import com.android.email.Controller$Result;
import com.android.email.MessageListContext;
import com.android.email.R;
import com.android.email.provider.EmailProvider;
import com.android.email.view.RigidWebViewWrapper;
import com.android.email.view.RigidWebViewWrapper$WebAppInterface;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MessageViewFragment2Test {
    /**
     * Set by setUp for each test; the helpers below read their ids.
     */
    private Context mContext;
    private Mailbox mInbox;
    private Account mAccount;

    @Before
    public void setUp() {
        // Registered before any save so that the saves in setUp reach this provider.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        mAccount = new Account();
        mAccount.setEmailAddress("ann@example.com");
        mAccount.mHostAuthRecv = new HostAuth();
        mAccount.mHostAuthSend = new HostAuth();
        try {
            // Both settings point at a local port where, as the fetch test says, no server
            // answers.
            HostAuth.setFromUri(mAccount.mHostAuthRecv, "imap://ann:pw@127.0.0.1:3143");
            HostAuth.setFromUri(mAccount.mHostAuthSend, "smtp://ann:pw@127.0.0.1:3025");
        } catch (java.net.URISyntaxException e) {
            // URISyntaxException is checked, so it is rethrown to fail setup instead of being
            // swallowed.
            throw new AssertionError(e);
        }
        mAccount.save(mContext);
        mInbox = new Mailbox();
        // mAccount.mId is only known after the save above, so the inbox must be saved after the
        // account.
        mInbox.mAccountKey = mAccount.mId;
        mInbox.mType = Mailbox.TYPE_INBOX;
        mInbox.save(mContext);
    }

    private EmailContent$Message saveMessage(String subject, String text, int loaded) {
        // A timestamp of 0 suffices for tests that do not care about order.
        return saveMessage(subject, text, loaded, 0);
    }

    /**
     * The time goes into mTimeStamp, and the subject doubles as the thread topic, so messages
     * saved with one subject form one group when grouping by topic.
     */
    private EmailContent$Message saveMessage(String subject, String text, int loaded, long time) {
        EmailContent$Message message = new EmailContent$Message();
        message.mThreadTopic = subject;
        message.mTimeStamp = time;
        message.mAccountKey = mAccount.mId;
        message.mMailboxKey = mInbox.mId;
        message.mSubject = subject;
        message.mFrom = "Bob <bob@example.com>";
        message.mText = text;
        message.mFlagLoaded = loaded;
        message.save(mContext);
        return message;
    }

    /** Runs the main looper until the condition holds (the loads run on other threads). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // A deadline of 5 seconds; on timeout the method just returns, so the caller's next
        // assertion is what fails.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where results from background loads are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Adds the fragment to an activity and waits until the message is shown. */
    private MessageViewFragment2 open(long messageId, int groupingMode) {
        // setup() takes the activity through create, start and resume so it can host a fragment.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageViewFragment2 fragment = MessageViewFragment2.newInstance(
                MessageListContext.create(mAccount.mId, mInbox.mId, groupingMode, 0), messageId);
        // commitNow makes the fragment's view exist before getView is called below.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Pages "load" as in a real web view: the client hears each one finish
        RigidWebViewWrapper body =
                (RigidWebViewWrapper) fragment.getView().findViewById(R.id.message_content);
        shadowOf(body.webView).performSuccessfulPageLoadClientCallbacks();
        // The wait ends only once the fragment reports a current message.
        waitFor(() -> fragment.hasCurrentMessage());
        return fragment;
    }

    @Test
    public void showsSubjectSenderAndBodyAndMarksItRead() throws Exception {
        EmailContent$Message message = saveMessage("Lunch", "See you at noon\nBob",
                EmailContent$Message.FLAG_LOADED_COMPLETE);
        MessageViewFragment2 fragment = open(message.mId, 0);

        // Opening the message is expected to set its read flag.
        assertTrue(fragment.getCurrentMessage().mFlagRead);
        View view = fragment.getView();
        assertEquals("Lunch", ((TextView) view.findViewById(R.id.subject)).getText().toString());
        assertEquals("Bob", ((TextView) view.findViewById(R.id.from)).getText().toString());

        // The body waits for the dummy page, then goes on the web view
        RigidWebViewWrapper body =
                (RigidWebViewWrapper) fragment.getView().findViewById(R.id.message_content);
        // Gives the delayed handoff of the body 50 ms of looper time before the web view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowWebView web = shadowOf(body.webView);
        String html = web.getLastLoadDataWithBaseURL().data;
        // The plain text's newline is expected to come out as a br tag in the HTML.
        assertTrue(html, html.contains("See you at noon<br>Bob"));
        assertEquals("asus-pim-email://page.email.teltario.com",
                web.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aMessageSyncedInPartIsFetchedInFull() throws Exception {
        EmailContent$Message message = saveMessage("Report", "The first lines",
                EmailContent$Message.FLAG_LOADED_PARTIAL);
        // A one-element array lets the anonymous callback write a result the test can read; -1
        // means no fetch has completed yet.
        final long[] fetched = { -1 };
        // Registered before open so that a completion arriving during open is not missed.
        Controller.getInstance(mContext).addResultCallback(new Controller$Result() {
            @Override
            public void onFetchComplete(MessagingException result, long mailboxId,
                    long messageId) {
                fetched[0] = messageId;
            }
        });
        MessageViewFragment2 fragment = open(message.mId, 0);

        waitFor(() -> fetched[0] != -1);
        assertEquals(message.mId, fetched[0]);
        // No server answers: the fetch fails and the part that is there stays shown
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed fetch the progress indicator must be hidden again.
        assertEquals(View.GONE,
                fragment.getView().findViewById(R.id.loading_progress).getVisibility());
        assertEquals("Report", fragment.getCurrentMessage().mSubject);
    }

    @Test
    public void movesWithinTheGroupPastTheSelectedMessages() throws Exception {
        int complete = EmailContent$Message.FLAG_LOADED_COMPLETE;
        // Timestamps 3000, 2000 and 1000 order the three same-topic messages from newest to
        // oldest.
        EmailContent$Message newest = saveMessage("Plans", "3", complete, 3000);
        EmailContent$Message middle = saveMessage("Plans", "2", complete, 2000);
        EmailContent$Message oldest = saveMessage("Plans", "1", complete, 1000);
        // This message is dated between the newest and the middle one but has another topic, so it
        // stays outside the group.
        saveMessage("Other", "x", complete, 2500);
        // Grouping 1 groups by topic
        MessageViewFragment2 fragment = open(middle.mId, 1);

        // The middle message has a neighbour on each side within its group.
        assertTrue(fragment.hasPreviousMessage());
        assertTrue(fragment.hasNextMessage());
        assertTrue(fragment.isMessageViewable(oldest.mId));
        // With ids given in save order, the id after the oldest one belongs to the other-topic
        // message, which is not viewable here.
        assertEquals(false, fragment.isMessageViewable(oldest.mId + 1));

        // The middle and oldest leave the list: the view goes back to the newest one
        java.util.Set<Long> selected = new java.util.HashSet<Long>();
        selected.add(middle.mId);
        selected.add(oldest.mId);
        // Per-message handling declines the selection; group handling takes it and moves the view
        // to the newest message left.
        assertEquals(false, fragment.handleSelectionByMessage(selected));
        assertTrue(fragment.handleSelectionByGroup(selected));
        assertEquals(newest.mId, fragment.getMessageId());
        // getMessageId changes at once, but the loaded message follows asynchronously.
        waitFor(() -> fragment.getCurrentMessage().mId == newest.mId);
        assertEquals("Plans", fragment.getCurrentMessage().mSubject);
    }

    @Test
    public void aPageThatMeasuresNothingIsShownAfterAFewMeasures() throws Exception {
        // A message that is only a picture, already on the phone
        EmailContent$Message message = saveMessage("Picture", null,
                EmailContent$Message.FLAG_LOADED_COMPLETE);
        // The body is HTML only and refers to its picture by content id.
        ContentValues html = new ContentValues();
        html.put("htmlContent", "<html><body><img src=\"cid:pic1\"></body></html>");
        EmailContent$Body.updateBodyWithMessageId(mContext, message.mId, html);
        EmailContent$Attachment picture = new EmailContent$Attachment();
        picture.mFileName = "pic1.png";
        // The content id matches the one in the img tag; the content URI is what the page should
        // receive.
        picture.mContentId = "pic1";
        picture.mContentUri = "content://pictures/pic1";
        picture.mMessageKey = message.mId;
        picture.mAccountKey = mAccount.mId;
        picture.save(mContext);
        MessageViewFragment2 fragment = open(message.mId, 0);

        // The page measures 0 each time it is asked: after some asks it is shown as it is, and
        // the picture goes into it
        RigidWebViewWrapper body =
                (RigidWebViewWrapper) fragment.getView().findViewById(R.id.message_content);
        ShadowWebView web = shadowOf(body.webView);
        RigidWebViewWrapper$WebAppInterface page =
                (RigidWebViewWrapper$WebAppInterface) web.getJavascriptInterface("Android");
        // Eleven reports of zero height, each followed by 50 ms of looper time.
        for (int i = 0; i < 11; i++) {
            page.setWebViewHeight("0", true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A further second lets any remaining delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String script = String.valueOf(web.getLastEvaluatedJavascript());
        // The last evaluated script must assign the attachment's content URI to the page's images.
        assertTrue(script, script.contains("images[i].src=\"content://pictures/pic1\""));
    }
}
