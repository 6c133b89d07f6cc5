/*
 * Batch of provider operations for task rows that lets a caller reserve a slot and learn its
 * index, and that pairs a delete by _id with a delete by sync_id limited to one mailbox.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentUris;

public class TaskSyncAdapter$TaskOperations extends AbstractSyncAdapter$Operations
{
  private static final long serialVersionUID = 1L;
  /**
   * Index of the operation most recently added by addTaskInfoOperation; each call replaces it.
   */
  private int mTaskInfoStart = 0;
  /**
   * The mailbox whose tasks a sync id delete may remove.
   */
  String mMailboxIdString;

  protected TaskSyncAdapter$TaskOperations()
  {
  }

  /**
   * Returns mCount as it was before the add, which is the index the operation lands at.
   */
  public int addTaskInfoOperation(AbstractSyncAdapter$Operation operation)
  {
    this.mTaskInfoStart = this.mCount;
    addOperation(operation);
    return mTaskInfoStart;
  }

  /**
   * Matches sync_id in this mailbox only.
   */
  public void deleteTaskInfoBySyncId(String syncId)
  {
    add(ContentProviderOperation.newDelete(TaskSyncAdapter.TASKINFO_URI).withSelection("sync_id=? AND mailbox_id=?", new String[] { syncId, mMailboxIdString }));
  }

  public void deleteTaskInfoById(long id)
  {
    add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(TaskSyncAdapter.TASKINFO_URI, id)));
  }

  /**
   * Returns the index of the first of the two deletes.
   */
  public int deleteTaskInfoByIdAndSyncId(long id, String syncId)
  {
    int index = this.mCount;
    deleteTaskInfoAndSyncId(id, syncId);
    return index;
  }

  public void deleteTaskInfoAndSyncId(long id, String syncId)
  {
    deleteTaskInfoById(id);
    deleteTaskInfoBySyncId(syncId);
  }
}
