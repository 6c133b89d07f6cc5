package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Base64;

import com.android.exchange.utility.TaskUtilities;
import com.android.exchange.utility.TaskUtilities$TaskRecurrence;
import com.teltario.contract.TaskContract$TaskInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Turns the server's sync reply into provider operations on TASKINFO_URI. It also collects server
 * ids whose body text must be fetched separately.
 */
class TaskSyncAdapter$EasTaskSyncParser extends AbstractSyncParser
{
  TaskSyncAdapter$TaskOperations operations = new TaskSyncAdapter$TaskOperations();
  final TaskSyncAdapter adapter;
  /**
   * Server ids of items that arrived without 1099 text; commit() fetches their bodies.
   */
  private final ArrayList clientIds = new ArrayList();

  public TaskSyncAdapter$EasTaskSyncParser(TaskSyncAdapter paramTaskSyncAdapter, InputStream paramInputStream, AbstractSyncAdapter paramAbstractSyncAdapter)
  {
    super(paramInputStream, paramAbstractSyncAdapter);
    this.adapter = paramTaskSyncAdapter;
    setLogTag("EasTaskSyncParser");
  }

  /**
   * A null title becomes "" before the insert. The insert fills the slot reserved at paramInt.
   * With a negative index nothing is added, but the batch is still applied.
   */
  private void addTaskInsert(int paramInt, ContentValues paramContentValues)
  {
    String str = paramContentValues.getAsString("title");
    if (str == null)
      paramContentValues.put("title", "");
    if (paramInt >= 0)
      this.operations.addAt(paramInt, ContentProviderOperation.newInsert(TaskSyncAdapter.TASKINFO_URI).withValues(paramContentValues));
    this.adapter.applyAndNotify(this.operations, TaskContract$TaskInfo.CONTENT_URI);
  }

  /**
   * Scoped to this mailbox. Returns -1 when the query gives no cursor or no row.
   */
  private long queryTaskIdBySyncId(String paramString)
  {
    Cursor localCursor = this.mContentResolver.query(TaskContract$TaskInfo.CONTENT_URI, TaskSyncAdapter.ID_PROJECTION,
            "sync_id=? AND mailbox_id=?", new String[] { paramString, this.adapter.mMailboxIdString }, null);
    long l;
    if (localCursor != null)
    {
      try
      {
        l = localCursor.moveToFirst() ? localCursor.getLong(0) : -1L;
      }
      finally
      {
        localCursor.close();
      }
    }
    else
    {
      l = -1L;
    }
    return l;
  }

  /**
   * Rows from the server start with dirty 0, so they are not sent back up. They take the device's
   * current time zone.
   */
  private ContentValues newTaskValues(String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("mailbox_id", Long.valueOf(this.adapter.mMailboxId));
    localContentValues.put("sync_id", paramString);
    localContentValues.put("dirty", Integer.valueOf(0));
    localContentValues.put("timezone", Time.getCurrentTimezone());
    return localContentValues;
  }

  /**
   * Only tag 1099 is kept; if it appears twice, the last one wins.
   */
  private String readDescriptionText(String paramString)
  {
    String str = null;
    while (nextTag(1098) != 3)
    {
      switch (this.tag)
      {
      case 1099:
        str = getValue();
        break;
      default:
        skip();
        break;
      }
    }
    // no body text came with the item; remember it so the body is fetched later
    if (str == null)
    {
      this.clientIds.add(paramString);
      str = "";
    }
    return str;
  }

  /**
   * Fills the recurrence from the child tags (numbered by the Tasks code page: 592 Type, 594
   * Until, 595 Occurrences, 596 Interval, 597 DayOfMonth, 598 DayOfWeek, 599 WeekOfMonth, 600
   * MonthOfYear, 612 CalendarType, 613 IsLeapMonth, 614 FirstDayOfWeek) and converts it when 591
   * ends. A null rule leaves the
   * task non-recurring.
   */
  private String readRecurrence(ContentValues paramContentValues)
  {
    TaskUtilities$TaskRecurrence localTaskRecurrence = new TaskUtilities$TaskRecurrence();
    while (true)
    {
      if (nextTag(591) == 3)
        return TaskUtilities.toRecurrenceRule(localTaskRecurrence);
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 592:
        localTaskRecurrence.type = getValueInt();
        break;
      case 595:
        localTaskRecurrence.occurrences = getValue();
        break;
      case 594:
        localTaskRecurrence.until = getValue();
        break;
      case 598:
        localTaskRecurrence.dayOfWeek = getValueInt();
        break;
      case 596:
        localTaskRecurrence.interval = getValueInt();
        break;
      case 599:
        localTaskRecurrence.weekOfMonth = getValueInt();
        break;
      case 597:
        localTaskRecurrence.dayOfMonth = getValueInt();
        break;
      case 600:
        localTaskRecurrence.monthOfYear = getValueInt();
        break;
      case 614:
        localTaskRecurrence.firstDayOfWeek = getValueInt();
        break;
      case 612:
        localTaskRecurrence.calendarType = getValueInt();
        break;
      case 613:
        localTaskRecurrence.isLeapMonth = getValueInt();
      }
    }
  }

  /**
   * Returns the index of a reserved empty slot that readTaskBody later fills with the insert. For
   * a change, the old row's deletes are queued first, so the insert lands after them. A change for
   * an unknown server id becomes a plain add.
   */
  private int addTaskOperation(String paramString, boolean paramBoolean)
  {
    int i;
    if (paramBoolean)
    {
      long l = queryTaskIdBySyncId(paramString);
      if (l != -1L)
      {
        log("Delete the original taskinfo and recreate taskinfo ", paramString);
        this.operations.deleteTaskInfoByIdAndSyncId(l, paramString);
        i = this.operations.addTaskInfoOperation(AbstractSyncAdapter.EMPTY_OPERATION);
      }
      else
      {
        log("EasTaskSyncAdapter", "Changed item not found; treating as new.");
        i = this.operations.addTaskInfoOperation(AbstractSyncAdapter.EMPTY_OPERATION);
      }
    }
    else
    {
      i = this.operations.addTaskInfoOperation(AbstractSyncAdapter.EMPTY_OPERATION);
    }
    return i;
  }

  private void readTaskBody(String paramString, boolean paramBoolean)
  {
    ContentValues localContentValues = newTaskValues(paramString);
    // The slot is reserved before the body is read, which keeps the insert behind any queued
    // deletes.
    int j = addTaskOperation(paramString, paramBoolean);
    while (nextTag(29) != 3)
    {
      switch (this.tag)
      {
      case 582:
      case 583:
      case 585:
      case 588:
      default:
        skip();
        break;
      case 584:
        skipTag(this.tag);
        break;
      case 581:
        localContentValues.put("description", getValue());
        break;
      case 608:
        localContentValues.put("title", getValue());
        break;
      case 609:
        // Decoded with Base64 flag 0 and turned into a String in the platform default charset. Of
        // 581, 609 and 1098, whichever comes last sets the description.
        localContentValues.put("description", new String(Base64.decode(getValue(), 0)));
        break;
      case 1098:
        localContentValues.put("description", readDescriptionText(paramString));
        break;
      case 587:
        // Parsed in the zone the text gives and stored as a Long of epoch millis. Due and start
        // dates, by contrast, are stored as strings.
        Time localTime3 = new Time();
        localTime3.parse3339(getValue());
        localTime3.switchTimezone(Time.getCurrentTimezone());
        localContentValues.put("date_completed", Long.valueOf(localTime3.toMillis(true)));
        break;
      case 590:
        localContentValues.put("importance", Integer.valueOf(getValueInt()));
        break;
      case 586:
        localContentValues.put("completed", Integer.valueOf(getValueInt()));
        break;
      case 589:
        Time localTime2 = new Time();
        localTime2.switchTimezone("UTC");
        localTime2.parse3339(getValue());
        localContentValues.put("due_date", Long.toString(localTime2.toMillis(true)));
        break;
      case 605:
        localContentValues.put("sensitivity", Integer.valueOf(getValueInt()));
        break;
      case 607:
        Time localTime1 = new Time();
        localTime1.switchTimezone("UTC");
        localTime1.parse3339(getValue());
        localContentValues.put("start_date", Long.toString(localTime1.toMillis(true)));
        break;
      case 603:
        // A value of 0 clears a reminder time that came earlier; a later 604 sets it again.
        int i = getValueInt();
        localContentValues.put("has_reminder", Integer.valueOf(i));
        if (i == 0)
          localContentValues.putNull("info_reminder_time_millis");
        break;
      case 604:
        Time localTime4 = new Time();
        localTime4.parse3339(getValue());
        localContentValues.put("info_reminder_time_millis", Long.toString(localTime4.toMillis(true)));
        break;
      case 591:
        String str2 = readRecurrence(localContentValues);
        if (str2 != null)
        {
          localContentValues.put("rrule", str2);
          localContentValues.put("is_recurrence", Integer.valueOf(1));
        }
        break;
      }
    }
    addTaskInsert(j, localContentValues);
  }

  /**
   * The server id (13) must come before the body (29), or the row is inserted with a null sync_id.
   * The id stays set for any later bodies in the same element.
   */
  private void readAddCommand()
  {
    String str1 = null;
    while (true)
    {
      if (nextTag(7) == 3)
        return;
      String str2 = str1;
      switch (this.tag)
      {
      default:
        skip();
        str1 = str2;
        break;
      case 29:
        readTaskBody(str1, false);
        str1 = str2;
        break;
      case 13:
        str1 = getValue();
      }
    }
  }

  /**
   * Server ids with no local row in this mailbox are ignored.
   */
  private void readDeleteCommand()
  {
    while (true)
    {
      if (nextTag(9) == 3)
        return;
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 13:
        String str = getValue();
        long l = queryTaskIdBySyncId(str);
        if (l != -1L)
        {
          log("Deleting ", str);
          this.operations.deleteTaskInfoAndSyncId(l, str);
        }
        break;
      }
    }
  }

  private void readChangeCommand()
  {
    String str1 = null;
    while (true)
    {
      if (nextTag(8) == 3)
        return;
      String str2 = str1;
      switch (this.tag)
      {
      default:
        skip();
        str1 = str2;
        break;
      case 29:
        log("Changing " + str1);
        readTaskBody(str1, true);
        str1 = str2;
        break;
      case 13:
        str1 = getValue();
      }
    }
  }

  /**
   * The client id is the row _id sent by sendLocalChanges and must parse as an int. With no server
   * id the row gets "FAIL:" plus the status: status 5 gives "FAIL:5", and a missing status gives
   * "FAIL:-1".
   */
  private void readAddResponse()
  {
    int i = -1;
    String str1 = null;
    ContentValues localContentValues = new ContentValues();
    String str2 = null;
    while (true)
    {
      if (nextTag(7) == 3)
      {
        if (str1 != null)
        {
          if (str2 == null)
            str2 = "FAIL:" + i;
          localContentValues.put("sync_id", str2);
          this.operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(TaskSyncAdapter.TASKINFO_URI, Integer.valueOf(str1).intValue())).withValues(localContentValues));
          log("New taskinfo " + str1 + " was given serverId: " + str2);
        }
        return;
      }
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 12:
        str1 = getValue();
        break;
      case 14:
        i = getValueInt();
        if (i == 1)
          break;
        if (i == 8)
          log("Attempt to add taskinfo failed with status: " + i + "(ObjectNotFound)");
        else
          log("Attempt to add taskinfo failed with status: " + i);
        break;
      case 13:
        str2 = getValue();
      }
    }
  }

  /**
   * Only logs a failed status; nothing is written to the provider.
   */
  private void readChangeResponse()
  {
    String str1 = null;
    String str2 = null;
    while (true)
    {
      if (nextTag(8) == 3)
      {
        if ((str2 != null) && (str1 != null))
          log("Changed taskinfo " + str2 + " failed with status: " + str1);
        return;
      }
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 13:
        str2 = getValue();
        break;
      case 14:
        str1 = getValue();
      }
    }
  }

  /**
   * A RemoteException becomes an IOException. Bodies are fetched and cleanup() runs only when the
   * batch returned results; otherwise the method returns false.
   */
  @Override
  protected boolean commit()
          throws IOException
  {
    try
    {
      // applyBatch declares no checked exception; this keeps the RemoteException handler valid
      if (false)
        throw (RemoteException) null;
      this.operations.mResults = this.adapter.applyBatch("com.teltario.task", this.operations);
    }
    catch (RemoteException localRemoteException)
    {
      throw new IOException("Remote exception caught in commit(); will retry");
    }
    boolean bool;
    if (this.operations.mResults != null)
    {
      if (!this.clientIds.isEmpty())
        this.adapter.fetchTaskBodies(this.clientIds);
      this.adapter.cleanup();
      bool = true;
    }
    else
    {
      bool = false;
    }
    return bool;
  }

  /**
   * finishCommand() runs once after each add, delete or change element.
   */
  @Override
  public void parseSyncCommands()
  {
    while (true)
    {
      if (nextTag(22) == 3)
        return;
      if (this.tag == 7)
      {
        readAddCommand();
        this.adapter.finishCommand();
      }
      else if (this.tag == 9)
      {
        readDeleteCommand();
        this.adapter.finishCommand();
      }
      else if (this.tag == 8)
      {
        readChangeCommand();
        this.adapter.finishCommand();
      }
      else
      {
        skip();
      }
    }
  }

  @Override
  public void parseSyncResponses()
  {
    while (true)
    {
      if (nextTag(6) == 3)
        return;
      if (this.tag == 7)
        readAddResponse();
      else if (this.tag == 8)
        readChangeResponse();
      else
        skip();
    }
  }
}
