/*
 * Syncs one Exchange task folder with a task content provider. The constructor finds or creates
 * the provider's account row, then this folder's mailbox row (which needs the account id), then
 * the account's sync-state entry. sendLocalChanges uploads dirty rows and records which ids were
 * sent or deleted. parseResponse hands the server reply to EasTaskSyncParser, whose commit calls
 * fetchTaskBodies for items without text and then cleanup, which clears dirty flags and removes
 * deleted rows. saveSyncKey also writes each new key to the mailbox row.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.SyncStateContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.AccountServiceProxy;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.EasSyncService;
import com.android.exchange.utility.TaskUtilities;
import com.teltario.contract.TaskContract;
import com.teltario.contract.TaskContract$Accounts;
import com.teltario.contract.TaskContract$Mailbox;
import com.teltario.contract.TaskContract$SyncState;
import com.teltario.contract.TaskContract$TaskInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class TaskSyncAdapter extends AbstractSyncAdapter
{
  static final String[] ID_PROJECTION =
  {
          "_id"
  };
  private static final String[] MAILBOX_ID_PROJECTION =
  {
          "_id"
  };
  private static final String[] ACCOUNT_ID_PROJECTION =
  {
          "_id"
  };
  private static final Uri ACCOUNTS_URI = TaskUtilities.toTaskUri(TaskContract$Accounts.CONTENT_URI);
  private static final Uri MAILBOX_URI = TaskUtilities.toTaskUri(TaskContract$Mailbox.CONTENT_URI);
  static final Uri TASKINFO_URI = TaskUtilities.toTaskUri(TaskContract$TaskInfo.CONTENT_URI);
  private static final Object ACCOUNT_LOCK = new Object();
  private static final Object SYNC_STATE_LOCK = new Object();
  private static final Uri EMAIL_MAILBOX_URI = TaskUtilities.toTaskUri(Mailbox.CONTENT_URI);
  /**
   * Row ids whose delete was sent by sendLocalChanges; cleanup removes these rows locally.
   */
  private final ArrayList mDeletedIdList = new ArrayList();
  /**
   * Row ids sent as adds or changes; cleanup sets their dirty flag to 0.
   */
  private final ArrayList mUpdatedIdList = new ArrayList();
  private long mAccountId = -1L;
  /**
   * The parser reads it for new rows, and wipe and saveSyncKey select by it.
   */
  long mMailboxId = -1L;
  private final ContentResolver mContentResolver = service.mContentResolver;
  /**
   * String form of mMailboxId, used as a selection argument by the parser and by the deduplicate
   * call in cleanup.
   */
  String mMailboxIdString;

  public TaskSyncAdapter(EasSyncService syncService)
  {
    super(syncService);
    // Order is required: getOrCreateMailboxId returns -1 while mAccountId is still -1, and
    // mMailboxIdString copies the final id.
    this.mAccountId = getOrCreateAccountId();
    this.mMailboxId = getOrCreateMailboxId();
    this.mMailboxIdString = Long.toString(this.mMailboxId);
    ensureSyncState();
  }

  /**
   * Writes the column as text only when it is present and non-empty, so a missing or empty value
   * sends no tag.
   */
  private void writeStringValue(Serializer s, ContentValues values, String key, int tag)
  {
    if (values.containsKey(key))
    {
      String value = values.getAsString(key);
      if (!TextUtils.isEmpty(value))
        s.text(tag, value);
    }
  }

  /**
   * "completed" must be non-null, or the unboxing throws. clientId is not used here.
   */
  private void writeTaskEntity(Entity entity, String clientId, Serializer s)
  {
    ContentValues values = entity.getEntityValues();
    // From 12.0 the description goes inside tag 1098 with 1094 set to 1 and the text under 1099,
    // which matches what readDescriptionText reads; older versions use the flat tag 581.
    if (this.service.mProtocolVersionDouble >= 12.0D)
    {
      s.start(1098);
      s.text(1094, "1");
      s.writeValue(values, "description", 1099);
      s.end();
    }
    else
    {
      s.writeValue(values, "description", 581);
    }
    writeStringValue(s, values, "title", 608);
    writeStringValue(s, values, "importance", 590);
    boolean completed = false;
    if (values.getAsInteger("completed").intValue() == 1)
      completed = true;
    Long dateCompleted = values.getAsLong("date_completed");
    // Tag 586 is 1 only when completed is 1 and date_completed is set; a task marked completed
    // with no date is sent as 0 with no 587 tag.
    if ((completed) && (dateCompleted != null))
    {
      s.text(586, "1");
      Time time = new Time();
      time.set(dateCompleted.longValue());
      time.switchTimezone("UTC");
      s.text(587, time.format3339(false));
    }
    else
    {
      s.text(586, "0");
    }
    writeStringValue(s, values, "sensitivity", 605);
    writeDateValue(s, values, "due_date", 589);
    writeDateValue(s, values, "start_date", 607);
    writeStringValue(s, values, "has_reminder", 603);
    writeDateValue(s, values, "info_reminder_time_millis", 604);
  }

  /**
   * Reads the column as a decimal millis string, as readTaskBody stores it, and sends it in UTC
   * under the given tag. For 589 and 607 a second tag follows, 588 or 606, holding the local clock
   * time with a Z suffix from formatUtcTime. Example: an instant at 01:30 UTC with the device at
   * +08:00 gives 01:30Z under 589 and 09:30Z under 588. The reminder tag 604 gets only the UTC
   * form.
   */
  private void writeDateValue(Serializer s, ContentValues values, String key, int tag)
  {
    if (values.containsKey(key))
    {
      String value = values.getAsString(key);
      if (!TextUtils.isEmpty(value))
      {
        Time time = new Time();
        time.switchTimezone("UTC");
        // The stored value must be a whole number of millis; other text makes Long.parseLong
        // throw.
        time.set(Long.parseLong(value));
        String utcText = time.format3339(false);
        s.text(tag, utcText);
        if (tag != 604)
        {
          time.switchTimezone(Time.getCurrentTimezone());
          s.text(tag == 589 ? 588 : 606, formatUtcTime(time));
        }
      }
    }
  }

  /**
   * Drops the trailing six-character offset, if any, and appends Z, so "...T09:30:00.000+08:00" becomes
   * "...T09:30:00.000Z". The clock time is kept, not shifted.
   */
  private String formatUtcTime(Time time)
  {
    String text = time.format3339(false);
    if (text.endsWith("Z"))
      return text;
    return text.substring(0, -6 + text.length()) + "Z";
  }

  /**
   * Returns the cached id when set. Otherwise it looks up the provider account by the Android
   * account's name and type and inserts one when none exists, both under a lock shared by all
   * instances, so two adapters in this process cannot both miss the row and insert.
   */
  private long getOrCreateAccountId()
  {
    if (this.mAccountId != -1L)
      return this.mAccountId;
    synchronized (ACCOUNT_LOCK)
    {
      long id = queryAccountId();
      if (id == -1L)
        id = insertAccount();
      return id;
    }
  }

  private long queryAccountId()
  {
    return Utility.queryLongWithDefault(mContext, TaskContract$Accounts.CONTENT_URI, ACCOUNT_ID_PROJECTION, "account_name=? AND account_type=?",
            new String[] { this.androidAccount.name, this.androidAccount.type }, null, 0, Long.valueOf(-1L));
  }

  /**
   * New account rows are not dirty, not deleted and have task sync on; the color comes from the
   * email account with this account's mId.
   */
  private long insertAccount()
  {
    ContentValues values = new ContentValues();
    values.put("account_name", this.androidAccount.name);
    values.put("account_type", this.androidAccount.type);
    values.put("dirty", "0");
    values.put("deleted", "0");
    values.put("sync_task", "1");
    int color = new AccountServiceProxy(mContext).getAccountColor(this.account.mId);
    values.put("account_color", Integer.valueOf(color));
    return ContentUris.parseId(this.mContentResolver.insert(ACCOUNTS_URI, values));
  }

  /**
   * Mailbox rows are matched by account id and the folder's server id; -1 comes back when there is
   * no account.
   */
  private long getOrCreateMailboxId()
  {
    if (this.mAccountId == -1L)
      return -1L;
    if (this.mMailboxId != -1L)
      return this.mMailboxId;
    long id = queryMailboxId();
    if (id == -1L)
      id = insertMailbox();
    return id;
  }

  private long queryMailboxId()
  {
    return Utility.queryLongWithDefault(mContext, TaskContract$Mailbox.CONTENT_URI, MAILBOX_ID_PROJECTION, "account_id=? AND sync_id=?",
            new String[] { String.valueOf(this.mAccountId), this.mailbox.mServerId }, null, 0, Long.valueOf(-1L));
  }

  private long insertMailbox()
  {
    // The reset runs before the values are built, so the sync_key copied below is read after it.
    resetMailboxSyncKey();
    ContentValues values = new ContentValues();
    values.put("mailbox_displayname", this.mailbox.mDisplayName);
    values.put("mailbox_parent_key", "-1");
    values.put("mailbox_deletable", "0");
    values.put("sync_id", this.mailbox.mServerId);
    values.put("account_id", Long.valueOf(this.mAccountId));
    values.put("dirty", Integer.valueOf(0));
    values.put("deleted", Integer.valueOf(0));
    values.put("sync_key", this.mailbox.mSyncKey);
    values.put("sync_time", Long.valueOf(this.mailbox.mSyncTime));
    return ContentUris.parseId(this.mContentResolver.insert(MAILBOX_URI, values));
  }

  private void ensureSyncState()
  {
    // Check and insert share one class-wide lock, so two instances cannot both find the entry
    // missing and both insert it.
    synchronized (SYNC_STATE_LOCK)
    {
      if (getSyncState() == null)
        insertSyncState();
      return;
    }
  }

  /**
   * Returns null when no entry exists or the provider call fails; in either case ensureSyncState
   * then tries an insert.
   */
  private byte[] getSyncState()
  {
    ContentProviderClient client = this.mContentResolver.acquireContentProviderClient(TaskContract.AUTHORITY_URI);
    try
    {
      return SyncStateContract.Helpers.get(client, TaskContract$SyncState.CONTENT_URI, this.androidAccount);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (client != null)
        client.release();
    }
    return null;
  }

  private void insertSyncState()
  {
    ContentProviderClient client = this.mContentResolver.acquireContentProviderClient(TaskContract.AUTHORITY_URI);
    try
    {
      // The stored data is the email account's mId as decimal text, in bytes.
      SyncStateContract.Helpers.insert(client, TaskUtilities.toTaskUri(TaskContract$SyncState.CONTENT_URI), this.androidAccount, String.valueOf(this.account.mId).getBytes());
      return;
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (client != null)
        client.release();
    }
  }

  private void resetMailboxSyncKey()
  {
    try
    {
      // saveSyncKey declares no checked exception; this keeps the IOException handler valid
      if (false)
        throw (IOException) null;
      saveSyncKey("0", true);
      return;
    }
    catch (IOException e)
    {
      log("EasTaskSyncAdapter", "Fail to reset task mailbox sync key in TaskSyncAdapter");
      e.printStackTrace();
    }
  }

  /**
   * When initialSync is true, no options are written. Mailbox type 6 flips tag 30. Below 12.0 it
   * is sent as an empty tag, and only for other types. From 12.0 it is "0" for type 6 and "1"
   * otherwise.
   */
  @Override
  public void writeSyncOptions(Double protocolVersion, Serializer s, boolean initialSync)
  {
    if (initialSync)
      return;
    int isTrash = 0;
    if (this.mailbox.mType == Mailbox.TYPE_TRASH)
      isTrash = 1;
    if (protocolVersion.doubleValue() < 12.0D)
    {
      if (isTrash == 0)
        s.empty(30);
    }
    else
    {
      s.text(30, isTrash != 0 ? "0" : "1");
    }
    s.text(21, "4");
    s.start(23);
    s.text(24, "0");
    s.end();
  }

  @Override
  public boolean sendLocalChanges(Serializer s)
  {
    // Nothing is sent while the sync key is 0, and the method returns false in every case.
    if (getSyncKey().equals("0"))
      return false;
    EntityIterator entities = TaskContract$TaskInfo.newEntityIterator(this.mContentResolver.query(TaskContract$TaskInfo.CONTENT_URI, null, "dirty = 1 AND mailbox_id = " + this.mMailboxIdString, null, null), this.mContentResolver);
    try
    {
      boolean first = true;
      while (entities.hasNext())
      {
        // Tag 22 is opened only when the first dirty row is found and closed only if it was
        // opened, so an empty result writes nothing.
        if (first)
        {
          s.start(22);
          log("Sending TaskInfo changes to the server");
          first = false;
        }
        Entity entity = entities.next();
        ContentValues values = entity.getEntityValues();
        String serverId = values.getAsString("sync_id");
        String clientId = values.getAsString("_id");
        // A row without sync_id is sent as an add keyed by its _id under tag 12; readAddResponse
        // later stores the server id that comes back with that value.
        if (serverId == null)
        {
          log("Creating new taskinfo with clientId: ", clientId);
          s.start(7).text(12, clientId);
        }
        else
        {
          // A deleted row sends only its server id and no body; its local removal waits for
          // cleanup.
          if (values.getAsInteger("deleted").intValue() == 1)
          {
            log("Deleting taskinfo with serverId: ", serverId);
            s.start(9).text(13, serverId).end();
            this.mDeletedIdList.add(values.getAsLong("_id"));
            continue;
          }
          log("Upsync change to taskinfo with serverId: " + serverId);
          s.start(8).text(13, serverId);
        }
        s.start(29);
        writeTaskEntity(entity, clientId, s);
        // Closes tag 29 and then the add or change tag.
        s.end().end();
        this.mUpdatedIdList.add(values.getAsLong("_id"));
      }
      if (!first)
        s.end();
    }
    finally
    {
      entities.close();
    }
    return false;
  }

  /**
   * Runs after a commit that returns results: in one batch it clears dirty on each uploaded row
   * and deletes each row whose delete was sent. When syncReason is 0, deduplicate is then called
   * over this mailbox's rows, with _id and sync_id as its columns. A RemoteException is only
   * logged here, whereas commit turns it into an IOException.
   */
  @Override
  public void cleanup()
  {
    TaskSyncAdapter$TaskOperations ops = new TaskSyncAdapter$TaskOperations();
    Iterator updatedIds = this.mUpdatedIdList.iterator();
    while (updatedIds.hasNext())
    {
      long id = ((Long)updatedIds.next()).longValue();
      ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(TASKINFO_URI, id)).withValue("dirty", Integer.valueOf(0)));
    }
    Iterator deletedIds = this.mDeletedIdList.iterator();
    while (deletedIds.hasNext())
    {
      long id = ((Long)deletedIds.next()).longValue();
      ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(TASKINFO_URI, id)));
    }
    try
    {
      // applyBatch declares no checked exception; this keeps the RemoteException handler valid
      if (false)
        throw (RemoteException) null;
      applyBatch("com.teltario.task", ops);
      if (this.service.syncReason == 0)
      {
        log("Manual sync request for tasks, deduplicate!");
        deduplicate(TASKINFO_URI, "_id", "sync_id", "mailbox_id=?", new String[] { this.mMailboxIdString });
      }
      return;
    }
    catch (RemoteException e)
    {
      log("Remote exception caught in cleanup()");
      e.printStackTrace();
    }
  }

  @Override
  public boolean parseResponse(InputStream in)
          throws CommandStatusException
  {
    // A new parser is built for each response.
    return new TaskSyncAdapter$EasTaskSyncParser(this, in, this).parse();
  }

  @Override
  public void saveSyncKey(String syncKey, boolean inCommands)
  {
    // After the base class handles the key, it is also written to the task mailbox row whose _id
    // is mMailboxId.
    super.saveSyncKey(syncKey, inCommands);
    ContentValues values = new ContentValues();
    values.put("sync_key", syncKey);
    this.mContentResolver.update(MAILBOX_URI, values, "_id=" + this.mMailboxId, null);
  }

  /**
   * Sends one ItemOperations request with a fetch block for each server id, naming this folder's
   * server id and the item, with body options whose 1094 value of 1 matches the one
   * writeTaskEntity sends. A status other than 200 throws IOException, and the response is closed
   * whether parsing succeeds or fails.
   */
  protected void fetchTaskBodies(ArrayList serverIds)
          throws IOException
  {
    Serializer s = new Serializer();
    s.start(1285);
    Iterator iterator = serverIds.iterator();
    while (iterator.hasNext())
    {
      String serverId = (String) iterator.next();
      s.start(1286);
      s.text(1287, "Mailbox");
      s.text(18, this.mailbox.mServerId);
      s.text(13, serverId);
      s.start(1288);
      s.start(1093);
      s.text(1094, "1");
      s.text(1095, "200000");
      s.text(1096, "0");
      s.end();
      s.end();
      s.end();
    }
    s.end();
    s.done();
    log("Send cmd: ItemOperations");
    EasResponse resp = this.service.sendCommand("ItemOperations", s.toByteArray());
    try
    {
      int status = resp.getStatus();
      if (status != 200)
        throw new IOException("Fetch Task failed, code: " + status);
      TaskFetchParser parser = new TaskFetchParser(resp.getInputStream(), this.service, this.mMailboxId);
      try
      {
        parser.parse();
      }
      catch (IOException e)
      {
        log("IOException occurs in TaskSyncAdapter#fetchTaskBody()");
        throw e;
      }
    }
    finally
    {
      resp.close();
    }
  }

  @Override
  public String getSyncKey()
  {
    // A null key is replaced by saving 0 before the key is returned.
    if (this.mailbox.mSyncKey == null)
    {
      log("Reset SyncKey to 0");
      saveSyncKey("0", false);
    }
    return this.mailbox.mSyncKey;
  }

  @Override
  public void wipe()
  {
    // Removes every task row of this mailbox directly, without marking any row deleted or dirty.
    this.mContentResolver.delete(TASKINFO_URI, "mailbox_id=" + this.mMailboxId, null);
  }

  @Override
  public String getFolderName()
  {
    return "Tasks";
  }

  @Override
  public boolean isAutoSyncEnabled()
  {
    // Reads the platform's automatic-sync setting for this account and the task authority.
    return ContentResolver.getSyncAutomatically(this.androidAccount, "com.teltario.task");
  }
}
