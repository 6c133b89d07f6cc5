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

/**
 * Syncs one Exchange task folder with the task provider. Dirty rows are sent up, server commands
 * become provider batches, and a row in the task mailbox table keeps the folder's sync key.
 */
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
  /**
   * Static, so every adapter in the process shares it. Without it, two adapters could both find no
   * account row and each insert one.
   */
  private static final Object ACCOUNT_LOCK = new Object();
  /**
   * Shared the same way, so each account's sync-state row is inserted at most once per process.
   */
  private static final Object SYNC_STATE_LOCK = new Object();
  private static final Uri EMAIL_MAILBOX_URI = TaskUtilities.toTaskUri(Mailbox.CONTENT_URI);
  private final ArrayList mDeletedIdList = new ArrayList();
  private final ArrayList mUpdatedIdList = new ArrayList();
  /**
   * -1 means not yet resolved; getOrCreateAccountId and getOrCreateMailboxId test for it.
   */
  private long mAccountId = -1L;
  long mMailboxId = -1L;
  /**
   * Field initializers run after super() returns, so service is read only once the base
   * constructor has finished.
   */
  private final ContentResolver mContentResolver = service.mContentResolver;
  String mMailboxIdString;

  /**
   * Order matters. The mailbox lookup returns -1 while the account id is still -1, and
   * mMailboxIdString must come from the final mailbox id because selections use it.
   */
  public TaskSyncAdapter(EasSyncService paramEasSyncService)
  {
    super(paramEasSyncService);
    this.mAccountId = getOrCreateAccountId();
    this.mMailboxId = getOrCreateMailboxId();
    this.mMailboxIdString = Long.toString(this.mMailboxId);
    ensureSyncState();
  }

  /**
   * Absent keys and empty strings write nothing, so the tag is left out instead of sent blank.
   */
  private void writeStringValue(Serializer paramSerializer, ContentValues paramContentValues, String paramString, int paramInt)
  {
    if (paramContentValues.containsKey(paramString))
    {
      String str = paramContentValues.getAsString(paramString);
      if (!TextUtils.isEmpty(str))
        paramSerializer.text(paramInt, str);
    }
  }

  /**
   * "completed" must be non-null, or the unboxing throws. paramString is not used here.
   */
  private void writeTaskEntity(Entity paramEntity, String paramString, Serializer paramSerializer)
  {
    ContentValues localContentValues = paramEntity.getEntityValues();
    // From protocol 12.0 the description goes inside a 1098 element with 1094 set to "1". Older
    // versions take it as plain tag 581.
    if (this.service.mProtocolVersionDouble >= 12.0D)
    {
      paramSerializer.start(1098);
      paramSerializer.text(1094, "1");
      paramSerializer.writeValue(localContentValues, "description", 1099);
      paramSerializer.end();
    }
    else
    {
      paramSerializer.writeValue(localContentValues, "description", 581);
    }
    writeStringValue(paramSerializer, localContentValues, "title", 608);
    writeStringValue(paramSerializer, localContentValues, "importance", 590);
    boolean bool2 = false;
    if (localContentValues.getAsInteger("completed").intValue() == 1)
      bool2 = true;
    Long localLong = localContentValues.getAsLong("date_completed");
    // A task marked completed but with no completion time is still sent as "0".
    if ((bool2) && (localLong != null))
    {
      paramSerializer.text(586, "1");
      Time localTime = new Time();
      // date_completed holds epoch millis; it is switched to UTC before formatting, so the text
      // carries a zero offset.
      localTime.set(localLong.longValue());
      localTime.switchTimezone("UTC");
      paramSerializer.text(587, localTime.format3339(false));
    }
    else
    {
      paramSerializer.text(586, "0");
    }
    writeStringValue(paramSerializer, localContentValues, "sensitivity", 605);
    writeDateValue(paramSerializer, localContentValues, "due_date", 589);
    writeDateValue(paramSerializer, localContentValues, "start_date", 607);
    writeStringValue(paramSerializer, localContentValues, "has_reminder", 603);
    writeDateValue(paramSerializer, localContentValues, "info_reminder_time_millis", 604);
  }

  /**
   * Each date tag gets a UTC value. Tags 589 and 607 also get a second tag (588 and 606) holding
   * the local wall time with a Z suffix; 604 gets only the first. The stored value must parse as a
   * long, or parseLong throws.
   */
  private void writeDateValue(Serializer paramSerializer, ContentValues paramContentValues, String paramString, int paramInt)
  {
    if (paramContentValues.containsKey(paramString))
    {
      String str1 = paramContentValues.getAsString(paramString);
      if (!TextUtils.isEmpty(str1))
      {
        Time localTime = new Time();
        localTime.switchTimezone("UTC");
        localTime.set(Long.parseLong(str1));
        String str2 = localTime.format3339(false);
        paramSerializer.text(paramInt, str2);
        if (paramInt != 604)
        {
          localTime.switchTimezone(Time.getCurrentTimezone());
          paramSerializer.text(paramInt == 589 ? 588 : 606, formatUtcTime(localTime));
        }
      }
    }
  }

  /**
   * Drops the trailing six-character offset, if any, and appends Z, so "...T09:30:00.000+08:00" becomes
   * "...T09:30:00.000Z". The clock time is kept, not shifted.
   */
  private String formatUtcTime(Time paramTime)
  {
    String str = paramTime.format3339(false);
    if (str.endsWith("Z"))
      return str;
    return str.substring(0, -6 + str.length()) + "Z";
  }

  /**
   * Returns the cached id when set. Otherwise lookup and insert run under ACCOUNT_LOCK as one
   * step.
   */
  private long getOrCreateAccountId()
  {
    if (this.mAccountId != -1L)
      return this.mAccountId;
    synchronized (ACCOUNT_LOCK)
    {
      long l = queryAccountId();
      if (l == -1L)
        l = insertAccount();
      return l;
    }
  }

  /**
   * -1 when no account row matches both name and type.
   */
  private long queryAccountId()
  {
    return Utility.queryLongWithDefault(mContext, TaskContract$Accounts.CONTENT_URI, ACCOUNT_ID_PROJECTION, "account_name=? AND account_type=?",
            new String[] { this.androidAccount.name, this.androidAccount.type }, null, 0, Long.valueOf(-1L));
  }

  /**
   * The row takes the email account's colour and starts not dirty, not deleted and with task sync
   * on.
   */
  private long insertAccount()
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("account_name", this.androidAccount.name);
    localContentValues.put("account_type", this.androidAccount.type);
    localContentValues.put("dirty", "0");
    localContentValues.put("deleted", "0");
    localContentValues.put("sync_task", "1");
    int i = new AccountServiceProxy(mContext).getAccountColor(this.account.mId);
    localContentValues.put("account_color", Integer.valueOf(i));
    return ContentUris.parseId(this.mContentResolver.insert(ACCOUNTS_URI, localContentValues));
  }

  /**
   * Returns -1 without touching the provider while the account is unresolved.
   */
  private long getOrCreateMailboxId()
  {
    if (this.mAccountId == -1L)
      return -1L;
    if (this.mMailboxId != -1L)
      return this.mMailboxId;
    long l = queryMailboxId();
    if (l == -1L)
      l = insertMailbox();
    return l;
  }

  private long queryMailboxId()
  {
    return Utility.queryLongWithDefault(mContext, TaskContract$Mailbox.CONTENT_URI, MAILBOX_ID_PROJECTION, "account_id=? AND sync_id=?",
            new String[] { String.valueOf(this.mAccountId), this.mailbox.mServerId }, null, 0, Long.valueOf(-1L));
  }

  /**
   * The sync key is reset to "0" before the row's values are built.
   */
  private long insertMailbox()
  {
    resetMailboxSyncKey();
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("mailbox_displayname", this.mailbox.mDisplayName);
    localContentValues.put("mailbox_parent_key", "-1");
    localContentValues.put("mailbox_deletable", "0");
    localContentValues.put("sync_id", this.mailbox.mServerId);
    localContentValues.put("account_id", Long.valueOf(this.mAccountId));
    localContentValues.put("dirty", Integer.valueOf(0));
    localContentValues.put("deleted", Integer.valueOf(0));
    localContentValues.put("sync_key", this.mailbox.mSyncKey);
    localContentValues.put("sync_time", Long.valueOf(this.mailbox.mSyncTime));
    return ContentUris.parseId(this.mContentResolver.insert(MAILBOX_URI, localContentValues));
  }

  /**
   * Check and insert run under one lock, so concurrent constructors do not insert two sync-state
   * rows.
   */
  private void ensureSyncState()
  {
    synchronized (SYNC_STATE_LOCK)
    {
      if (getSyncState() == null)
        insertSyncState();
      return;
    }
  }

  /**
   * Returns null both when no state is stored and when the provider call fails, so a failure leads
   * to an insert attempt.
   */
  private byte[] getSyncState()
  {
    ContentProviderClient localContentProviderClient = this.mContentResolver.acquireContentProviderClient(TaskContract.AUTHORITY_URI);
    try
    {
      byte[] arrayOfByte = SyncStateContract.Helpers.get(localContentProviderClient, TaskContract$SyncState.CONTENT_URI, this.androidAccount);
      return arrayOfByte;
    }
    catch (RemoteException localRemoteException)
    {
      localRemoteException.printStackTrace();
    }
    finally
    {
      if (localContentProviderClient != null)
        localContentProviderClient.release();
    }
    return null;
  }

  private void insertSyncState()
  {
    ContentProviderClient localContentProviderClient = this.mContentResolver.acquireContentProviderClient(TaskContract.AUTHORITY_URI);
    try
    {
      // The stored state is the email account id as text bytes.
      SyncStateContract.Helpers.insert(localContentProviderClient, TaskUtilities.toTaskUri(TaskContract$SyncState.CONTENT_URI), this.androidAccount, String.valueOf(this.account.mId).getBytes());
      return;
    }
    catch (RemoteException localRemoteException)
    {
      localRemoteException.printStackTrace();
    }
    finally
    {
      if (localContentProviderClient != null)
        localContentProviderClient.release();
    }
  }

  /**
   * Failures are logged and not rethrown, so mailbox creation goes on.
   */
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
    catch (IOException localIOException)
    {
      log("EasTaskSyncAdapter", "Fail to reset task mailbox sync key in TaskSyncAdapter");
      localIOException.printStackTrace();
    }
  }

  /**
   * When paramBoolean is true, no options are written. Mailbox type 6 flips tag 30. Below 12.0 it
   * is sent as an empty tag, and only for other types. From 12.0 it is "0" for type 6 and "1"
   * otherwise.
   */
  @Override
  public void writeSyncOptions(Double paramDouble, Serializer paramSerializer, boolean paramBoolean)
  {
    if (paramBoolean)
      return;
    int i = 0;
    if (this.mailbox.mType == 6)
      i = 1;
    if (paramDouble.doubleValue() < 12.0D)
    {
      if (i == 0)
        paramSerializer.empty(30);
    }
    else
    {
      paramSerializer.text(30, i != 0 ? "0" : "1");
    }
    paramSerializer.text(21, "4");
    paramSerializer.start(23);
    paramSerializer.text(24, "0");
    paramSerializer.end();
  }

  /**
   * Nothing is sent while the sync key is "0", and the method always returns false. Each sent row
   * is recorded in mUpdatedIdList or mDeletedIdList for cleanup().
   */
  @Override
  public boolean sendLocalChanges(Serializer paramSerializer)
  {
    if (getSyncKey().equals("0"))
      return false;
    EntityIterator localEntityIterator = TaskContract$TaskInfo.newEntityIterator(this.mContentResolver.query(TaskContract$TaskInfo.CONTENT_URI, null, "dirty = 1 AND mailbox_id = " + this.mMailboxIdString, null, null), this.mContentResolver);
    try
    {
      boolean bool = true;
      while (localEntityIterator.hasNext())
      {
        // The 22 element is opened only at the first dirty row and closed below only if it was
        // opened, so an empty query writes nothing.
        if (bool)
        {
          paramSerializer.start(22);
          log("Sending TaskInfo changes to the server");
          bool = false;
        }
        Entity localEntity = localEntityIterator.next();
        ContentValues localContentValues = localEntity.getEntityValues();
        String str1 = localContentValues.getAsString("sync_id");
        String str2 = localContentValues.getAsString("_id");
        // A row with no server id is new. Its _id goes out as the client id, which readAddResponse
        // maps back to the row.
        if (str1 == null)
        {
          log("Creating new taskinfo with clientId: ", str2);
          paramSerializer.start(7).text(12, str2);
        }
        else
        {
          if (localContentValues.getAsInteger("deleted").intValue() == 1)
          {
            log("Deleting taskinfo with serverId: ", str1);
            paramSerializer.start(9).text(13, str1).end();
            this.mDeletedIdList.add(localContentValues.getAsLong("_id"));
            // A delete carries no body and is not added to mUpdatedIdList; cleanup() removes the
            // row instead.
            continue;
          }
          log("Upsync change to taskinfo with serverId: " + str1);
          paramSerializer.start(8).text(13, str1);
        }
        paramSerializer.start(29);
        writeTaskEntity(localEntity, str2, paramSerializer);
        // Closes the 29 body and then the add or change element.
        paramSerializer.end().end();
        this.mUpdatedIdList.add(localContentValues.getAsLong("_id"));
      }
      if (!bool)
        paramSerializer.end();
    }
    finally
    {
      // The iterator is closed even if serializing throws.
      localEntityIterator.close();
    }
    return false;
  }

  /**
   * In one batch, clears dirty on sent rows and removes rows whose delete was sent; updates come
   * before deletes. The id lists are not cleared here.
   */
  @Override
  public void cleanup()
  {
    TaskSyncAdapter$TaskOperations localTaskOperations = new TaskSyncAdapter$TaskOperations();
    Iterator localIterator1 = this.mUpdatedIdList.iterator();
    while (localIterator1.hasNext())
    {
      long l2 = ((Long)localIterator1.next()).longValue();
      localTaskOperations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(TASKINFO_URI, l2)).withValue("dirty", Integer.valueOf(0)));
    }
    Iterator localIterator2 = this.mDeletedIdList.iterator();
    while (localIterator2.hasNext())
    {
      long l1 = ((Long)localIterator2.next()).longValue();
      localTaskOperations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(TASKINFO_URI, l1)));
    }
    try
    {
      // applyBatch declares no checked exception; this keeps the RemoteException handler valid
      if (false)
        throw (RemoteException) null;
      applyBatch("com.teltario.task", localTaskOperations);
      // Rows duplicated by sync_id are removed only when syncReason is 0.
      if (this.service.syncReason == 0)
      {
        log("Manual sync request for tasks, deduplicate!");
        deduplicate(TASKINFO_URI, "_id", "sync_id", "mailbox_id=?", new String[] { this.mMailboxIdString });
      }
      return;
    }
    catch (RemoteException localRemoteException)
    {
      log("Remote exception caught in cleanup()");
      localRemoteException.printStackTrace();
    }
  }

  @Override
  public boolean parseResponse(InputStream paramInputStream)
          throws CommandStatusException
  {
    return new TaskSyncAdapter$EasTaskSyncParser(this, paramInputStream, this).parse();
  }

  /**
   * Writes the key through the base class and also to this folder's row in the task mailbox table.
   */
  @Override
  public void saveSyncKey(String paramString, boolean paramBoolean)
  {
    super.saveSyncKey(paramString, paramBoolean);
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("sync_key", paramString);
    Uri localUri = MAILBOX_URI;
    ContentResolver localContentResolver = this.mContentResolver;
    String str = "_id=" + this.mMailboxId;
    localContentResolver.update(localUri, localContentValues, str, null);
  }

  /**
   * One request covers every server id in the list, each with the same body options. Any status
   * other than 200 throws IOException, and the response is closed on every path.
   */
  protected void fetchTaskBodies(ArrayList paramArrayList)
          throws IOException
  {
    Serializer localSerializer = new Serializer();
    localSerializer.start(1285);
    Iterator localIterator = paramArrayList.iterator();
    while (localIterator.hasNext())
    {
      String str = (String) localIterator.next();
      localSerializer.start(1286);
      localSerializer.text(1287, "Mailbox");
      localSerializer.text(18, this.mailbox.mServerId);
      localSerializer.text(13, str);
      localSerializer.start(1288);
      localSerializer.start(1093);
      localSerializer.text(1094, "1");
      localSerializer.text(1095, "200000");
      localSerializer.text(1096, "0");
      localSerializer.end();
      localSerializer.end();
      localSerializer.end();
    }
    localSerializer.end();
    localSerializer.done();
    log("Send cmd: ItemOperations");
    EasResponse localEasResponse = this.service.sendCommand("ItemOperations", localSerializer.toByteArray());
    try
    {
      int i = localEasResponse.getStatus();
      if (i != 200)
        throw new IOException("Fetch Task failed, code: " + i);
      InputStream localInputStream = localEasResponse.getInputStream();
      TaskFetchParser localTaskFetchParser = new TaskFetchParser(localInputStream, this.service, this.mMailboxId);
      try
      {
        localTaskFetchParser.parse();
      }
      catch (IOException localIOException)
      {
        log("IOException occurs in TaskSyncAdapter#fetchTaskBody()");
        throw localIOException;
      }
    }
    finally
    {
      localEasResponse.close();
    }
  }

  /**
   * A missing key is stored as "0" before it is returned.
   */
  @Override
  public String getSyncKey()
  {
    if (this.mailbox.mSyncKey == null)
    {
      log("Reset SyncKey to 0");
      saveSyncKey("0", false);
    }
    return this.mailbox.mSyncKey;
  }

  /**
   * Removes every task row of this mailbox, dirty or not.
   */
  @Override
  public void wipe()
  {
    Uri localUri = TASKINFO_URI;
    ContentResolver localContentResolver = this.mContentResolver;
    String str = "mailbox_id=" + this.mMailboxId;
    localContentResolver.delete(localUri, str, null);
  }

  @Override
  public String getFolderName()
  {
    return "Tasks";
  }

  @Override
  public boolean isAutoSyncEnabled()
  {
    return ContentResolver.getSyncAutomatically(this.androidAccount, "com.teltario.task");
  }
}
