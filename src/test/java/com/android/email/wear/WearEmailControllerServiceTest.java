package com.android.email.wear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.teltario.email.WearActivity;

import android.support.wearable.view.GridViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The watch's mail list, opened while the phone's companion service runs, shows the phone's
 * inbox, newest first, carried over the wearable data layer.
 */
@RunWith(RobolectricTestRunner.class)
public class WearEmailControllerServiceTest {
    WearActivity mWatch;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mDisplayName = "Me";
        account.mEmailAddress = "me@example.test";
        account.save(context);
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(context);
        String[] subjects = {"Older", "Newer"};
        for (int i = 0; i < subjects.length; i++) {
            EmailContent$Message message = new EmailContent$Message();
            message.mAccountKey = account.mId;
            message.mMailboxKey = inbox.mId;
            message.mFrom = Address.pack(new Address[] {new Address("you@example.test", "You")});
            message.mDisplayName = "You";
            message.mSubject = subjects[i];
            message.mTimeStamp = 1000000L * (i + 1);
            message.mFlagLoaded = EmailContent$Message.FLAG_LOADED_COMPLETE;
            message.save(context);
        }
        // All inbox mail, not only the VIPs'
        Preferences.getInstance(context).setWearableInboxMsgMode(1);

        mServiceController = Robolectric.buildService(WearEmailControllerService.class).create();
        mService = mServiceController.get();
        mWatchController = Robolectric.buildActivity(WearActivity.class).setup();
        mWatch = mWatchController.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The data layer outlives a test: both ends leave it. */
    @After
    public void tearDown() {
        mWatchController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        mServiceController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ServiceController<WearEmailControllerService> mServiceController;
    WearEmailControllerService mService;
    ActivityController<WearActivity> mWatchController;

    int watchRows() {
        return ((GridViewPager) mWatch.findViewById(R.id.message_list_pager)).getAdapter().getRowCount();
    }

    @Test
    public void watchListShowsPhoneInbox() {
        assertEquals(2, watchRows());
        assertEquals("Newer", ((TextView) mWatch.findViewById(R.id.message_list_item_subject)).getText().toString());
    }

    /** Switching the watch to VIP mail (none here) resets the watch's list on its node. */
    @Test
    public void vipFilterSettingResetsWatchList() {
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setWearableInboxMsgMode(0);
        mService.onStartCommand(new Intent().putExtra("create_service_mode", "setting_changed_filter"), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(0, watchRows());
    }
}
