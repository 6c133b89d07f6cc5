package com.android.exchange.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.exchange.EasSyncService;
import com.android.exchange.utility.TaskUtilities;
import com.teltario.contract.TaskContract$TaskInfo;
import com.teltario.task.TaskProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * An ItemOperations Fetch answer fills in the description of the task it names, in the task
 * app's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFetchParserTest {
    @Test
    public void fetchedDescriptionUpdatesTask() throws Exception {
        Robolectric.setupContentProvider(TaskProvider.class, "com.teltario.task");
        Context context = RuntimeEnvironment.getApplication();
        ContentValues task = new ContentValues();
        task.put("sync_id", "2:1");
        task.put("mailbox_id", 7);
        task.put("title", "Shopping");
        context.getContentResolver().insert(TaskUtilities.toTaskUri(TaskContract$TaskInfo.CONTENT_URI), task);

        Serializer answer = new Serializer();
        answer.start(1285).text(1293, "1");                      // ItemOperations, Status
        answer.start(1294).start(1286).text(1293, "1");          // Response, Fetch, Status
        answer.text(13, "2:1");                                  // ServerId
        answer.start(1291).start(1098).text(1099, "Milk\r\nBread"); // Properties, Body, Data
        answer.end().end().end().end().end();
        Account account = new Account();
        account.mEmailAddress = "me@example.test";

        assertTrue(new TaskFetchParser(new ByteArrayInputStream(answer.toByteArray()),
                new EasSyncService(context, account), 7).parse());

        Cursor c = context.getContentResolver().query(TaskContract$TaskInfo.CONTENT_URI,
                new String[] {"description"}, "sync_id=?", new String[] {"2:1"}, null);
        c.moveToFirst();
        assertEquals("Milk\nBread", c.getString(0));
        c.close();
    }
}
