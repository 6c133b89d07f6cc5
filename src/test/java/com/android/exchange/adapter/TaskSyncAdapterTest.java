package com.android.exchange.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.EasSyncService;
import com.teltario.contract.TaskContract$TaskInfo;
import com.teltario.task.TaskProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * A Sync answer for an Exchange account's tasks folder adds the server's task, with its
 * recurrence and body, to the task app's provider, and keeps the folder's new sync key.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSyncAdapterTest {
    @Test
    public void syncAnswerAddsTask() throws Exception {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Robolectric.setupContentProvider(TaskProvider.class, "com.teltario.task");
        Context context = RuntimeEnvironment.getApplication();
        EasSyncService eas = tasksSync(context, "me@example.test");

        Serializer answer = new Serializer();
        answer.start(5).start(28).start(15);                    // Sync, Collections, Collection
        answer.text(11, "2").text(18, "2").text(14, "1");       // SyncKey, CollectionId, Status
        answer.start(22).start(7).text(13, "2:5").start(29);    // Commands, Add, ServerId, ApplicationData
        answer.text(608, "Pay rent").text(590, "2");            // Subject, Importance
        answer.start(591).text(592, "2").text(597, "1").end();  // Recurrence: monthly, on the 1st
        answer.start(1098).text(1099, "Before noon").end();     // Body, Data
        answer.end().end().end().end().end().end();

        // A new tasks folder of the task app starts over from key 0; the server then gave key 1
        TaskSyncAdapter adapter = new TaskSyncAdapter(eas);
        adapter.saveSyncKey("1", false);

        boolean moreAvailable = adapter.parseResponse(new ByteArrayInputStream(answer.toByteArray()));

        assertFalse(moreAvailable);
        Cursor c = context.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                new String[] {"title", "description", "importance", "rrule", "dirty"},
                "sync_id=?", new String[] {"2:5"}, null);
        c.moveToFirst();
        assertEquals("Pay rent", c.getString(0));
        assertEquals("Before noon", c.getString(1));
        assertEquals(2, c.getInt(2));
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=1", c.getString(3));
        assertEquals(0, c.getInt(4));
        c.close();
        assertEquals("2", Mailbox.restoreMailboxWithId(context, eas.mMailbox.mId).mSyncKey);
    }

    /** The sync of a new Exchange account's tasks folder (server id "2"). */
    static EasSyncService tasksSync(Context context, String address) {
        Account account = new Account();
        account.mDisplayName = address;
        account.mEmailAddress = address;
        account.mProtocolVersion = "14.1";
        account.save(context);
        Mailbox tasks = new Mailbox();
        tasks.mDisplayName = "Tasks";
        tasks.mServerId = "2";
        tasks.mAccountKey = account.mId;
        tasks.mType = 67;
        tasks.save(context);
        EasSyncService eas = new EasSyncService(context, account);
        eas.mMailbox = tasks;
        eas.syncReason = 1;
        return eas;
    }

    @Test
    public void serverDeleteLeavesOtherAccountsTask() throws Exception {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Robolectric.setupContentProvider(TaskProvider.class, "com.teltario.task");
        Context context = RuntimeEnvironment.getApplication();
        // Two Exchange accounts whose tasks folders each hold a task the servers call "2:5"
        TaskSyncAdapter[] adapters = new TaskSyncAdapter[2];
        String[] addresses = {"me@example.test", "me@other.test"};
        for (int i = 0; i < 2; i++) {
            Serializer add = new Serializer();
            add.start(5).start(28).start(15).text(11, "2").text(18, "2").text(14, "1");
            add.start(22).start(7).text(13, "2:5").start(29).text(608, "Task of " + addresses[i]);
            add.start(1098).text(1099, "Body").end().end().end().end().end().end().end();
            adapters[i] = new TaskSyncAdapter(tasksSync(context, addresses[i]));
            adapters[i].saveSyncKey("1", false);
            adapters[i].parseResponse(new ByteArrayInputStream(add.toByteArray()));
        }

        // The first account's server deletes its task
        Serializer delete = new Serializer();
        delete.start(5).start(28).start(15).text(11, "3").text(18, "2").text(14, "1");
        delete.start(22).start(9).text(13, "2:5").end().end().end().end().end();
        adapters[0].parseResponse(new ByteArrayInputStream(delete.toByteArray()));

        Cursor c = context.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                new String[] {"title"}, "sync_id=?", new String[] {"2:5"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Task of me@other.test", c.getString(0));
        c.close();
    }
}
