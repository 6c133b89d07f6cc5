package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentUris;

public class TaskSyncAdapter$TaskOperations extends AbstractSyncAdapter$Operations
{
  private static final long serialVersionUID = 1L;
  /**
   * Index of the slot most recently reserved by addTaskInfoOperation.
   */
  private int mTaskInfoStart = 0;

  protected TaskSyncAdapter$TaskOperations()
  {
  }

  /**
   * Returns the index the operation takes, which is mCount before it is added.
   */
  public int addTaskInfoOperation(AbstractSyncAdapter$Operation operation)
  {
    this.mTaskInfoStart = this.mCount;
    addOperation(operation);
    return mTaskInfoStart;
  }

  /**
   * Matches sync_id in every mailbox, not only this adapter's.
   */
  public void deleteTaskInfoBySyncId(String syncId)
  {
    add(ContentProviderOperation.newDelete(TaskSyncAdapter.TASKINFO_URI).withSelection("sync_id=?", new String[] { syncId }));
  }

  public void deleteTaskInfoById(long id)
  {
    add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(TaskSyncAdapter.TASKINFO_URI, id)));
  }

  /**
   * Queues two deletes and returns the index of the first.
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
