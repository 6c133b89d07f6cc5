package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent$Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageFetchServiceTest {
    private final List<Long> mFetched = Collections.synchronizedList(new ArrayList<Long>());

    private static EmailContent$Message message(long id) {
        EmailContent$Message m = new EmailContent$Message();
        m.mId = id;
        return m;
    }

    /** Waits for the Controller's answers and hands them out on the main thread. */
    private void waitForResults(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (mFetched.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchesOneMessageAtATimeAndOnlyTheLatestWaitingOne() throws Exception {
        MessageFetchService service =
                Robolectric.buildService(MessageFetchService.class).create().get();
        MessageFetchService$MyBinder binder =
                (MessageFetchService$MyBinder) service.onBind(new Intent());
        binder.getService().addResultListener(new MessageFetchService$Result() {
            @Override
            public void onFetchComplete(MessagingException result, long mailboxId,
                    long messageId) {
                mFetched.add(messageId);
            }
        });

        // 1 is fetched; 2 waits and is then replaced by 3; 1 again is already in hand
        service.fetchMessage(message(1));
        service.fetchMessage(message(2));
        service.fetchMessage(message(3));
        service.fetchMessage(message(1));
        assertEquals(true, service.hasMessage(3));
        assertEquals(false, service.hasMessage(2));

        // No such messages: each fetch fails, and the listener still hears of it
        waitForResults(2);
        assertEquals(java.util.Arrays.asList(1L, 3L), mFetched);
        assertEquals(false, service.hasMessage(3));
    }
}
