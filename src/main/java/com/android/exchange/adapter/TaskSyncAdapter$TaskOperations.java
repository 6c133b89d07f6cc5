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
  public int addTaskInfoOperation(AbstractSyncAdapter$Operation paramOperation)
  {
    this.mTaskInfoStart = this.mCount;
    addOperation(paramOperation);
    return mTaskInfoStart;
  }

  /**
   * Matches sync_id in every mailbox, not only this adapter's.
   */
  public void deleteTaskInfoBySyncId(String paramString)
  {
    add(ContentProviderOperation.newDelete(TaskSyncAdapter.TASKINFO_URI).withSelection("sync_id=?", new String[] { paramString }));
  }

  public void deleteTaskInfoById(long paramLong)
  {
    add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(TaskSyncAdapter.TASKINFO_URI, paramLong)));
  }

  /**
   * Queues two deletes and returns the index of the first.
   */
  public int deleteTaskInfoByIdAndSyncId(long paramLong, String paramString)
  {
    int i = this.mCount;
    deleteTaskInfoAndSyncId(paramLong, paramString);
    return i;
  }

  public void deleteTaskInfoAndSyncId(long paramLong, String paramString)
  {
    deleteTaskInfoById(paramLong);
    deleteTaskInfoBySyncId(paramString);
  }
}
