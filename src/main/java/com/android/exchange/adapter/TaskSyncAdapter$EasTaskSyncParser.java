/*
 * Parses a server sync response for one task folder into queued provider operations and applies
 * them. parseSyncCommands walks the add, delete and change commands. Adds and changes reserve a
 * slot in the shared TaskOperations batch, read the item's fields into ContentValues and fill that
 * slot with an insert; a change whose row is found first queues deletes of that row.
 * parseSyncResponses reads the server's replies to uploaded items and queues sync_id updates for
 * new rows. commit applies the batch, then asks the adapter to fetch bodies for items that arrived
 * without text and to run its cleanup.
 */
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

class TaskSyncAdapter$EasTaskSyncParser extends AbstractSyncParser
{
  TaskSyncAdapter$TaskOperations operations = new TaskSyncAdapter$TaskOperations();
  final TaskSyncAdapter adapter;
  /**
   * Server ids of items whose description tag carried no text, filled by readDescriptionText and
   * handed to fetchTaskBodies after a commit that returns results.
   */
  private final ArrayList clientIds = new ArrayList();

  public TaskSyncAdapter$EasTaskSyncParser(TaskSyncAdapter taskAdapter, InputStream inputStream, AbstractSyncAdapter syncAdapter)
  {
    super(inputStream, syncAdapter);
    this.adapter = taskAdapter;
    // Must be set before any delete is queued, because deleteTaskInfoBySyncId uses it as the
    // mailbox_id selection argument.
    this.operations.mMailboxIdString = taskAdapter.mMailboxIdString;
    setLogTag("EasTaskSyncParser");
  }

  /**
   * A null title becomes "" before the insert. The insert fills the slot reserved at index.
   * With a negative index nothing is added, but the batch is still applied.
   */
  private void addTaskInsert(int index, ContentValues values)
  {
    String title = values.getAsString("title");
    if (title == null)
      values.put("title", "");
    if (index >= 0)
      this.operations.addAt(index, ContentProviderOperation.newInsert(TaskSyncAdapter.TASKINFO_URI).withValues(values));
    this.adapter.applyAndNotify(this.operations, TaskContract$TaskInfo.CONTENT_URI);
  }

  /**
   * Returns the _id of the first task row with this sync_id in the adapter's mailbox, or -1 when
   * no row matches or the query gives a null cursor.
   */
  private long queryTaskIdBySyncId(String serverId)
  {
    Cursor c = this.mContentResolver.query(TaskContract$TaskInfo.CONTENT_URI, TaskSyncAdapter.ID_PROJECTION,
            "sync_id=? AND mailbox_id=?", new String[] { serverId, this.adapter.mMailboxIdString }, null);
    long id;
    if (c != null)
    {
      try
      {
        id = c.moveToFirst() ? c.getLong(0) : -1L;
      }
      finally
      {
        c.close();
      }
    }
    else
    {
      id = -1L;
    }
    return id;
  }

  /**
   * Starting values for a row from the server: dirty is 0, so sendLocalChanges, which selects
   * dirty = 1, does not send the row back; timezone is the device's current zone.
   */
  private ContentValues newTaskValues(String serverId)
  {
    ContentValues values = new ContentValues();
    values.put("mailbox_id", Long.valueOf(this.adapter.mMailboxId));
    values.put("sync_id", serverId);
    values.put("dirty", Integer.valueOf(0));
    values.put("timezone", Time.getCurrentTimezone());
    return values;
  }

  private String readDescriptionText(String serverId)
  {
    // Only tag 1099 inside tag 1098 supplies text; if it appears more than once, the last value
    // wins.
    String text = null;
    while (nextTag(1098) != END)
    {
      switch (this.tag)
      {
      case 1099:
        text = getValue();
        break;
      default:
        skip();
        break;
      }
    }
    // no body text came with the item; remember it so the body is fetched later
    if (text == null)
    {
      this.clientIds.add(serverId);
      text = "";
    }
    return text;
  }

  /**
   * Fills the recurrence from the child tags (numbered by the Tasks code page: 592 Type, 594
   * Until, 595 Occurrences, 596 Interval, 597 DayOfMonth, 598 DayOfWeek, 599 WeekOfMonth, 600
   * MonthOfYear, 612 CalendarType, 613 IsLeapMonth, 614 FirstDayOfWeek) and converts it when 591
   * ends. A null rule leaves the
   * task non-recurring.
   */
  private String readRecurrence(ContentValues values)
  {
    TaskUtilities$TaskRecurrence recurrence = new TaskUtilities$TaskRecurrence();
    while (true)
    {
      // Fields with no matching child tag keep whatever value a new TaskRecurrence has, and
      // unknown children are skipped.
      if (nextTag(591) == END)
        return TaskUtilities.toRecurrenceRule(recurrence);
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 592:
        recurrence.type = getValueInt();
        break;
      case 595:
        recurrence.occurrences = getValue();
        break;
      case 594:
        recurrence.until = getValue();
        break;
      case 598:
        recurrence.dayOfWeek = getValueInt();
        break;
      case 596:
        recurrence.interval = getValueInt();
        break;
      case 599:
        recurrence.weekOfMonth = getValueInt();
        break;
      case 597:
        recurrence.dayOfMonth = getValueInt();
        break;
      case 600:
        recurrence.monthOfYear = getValueInt();
        break;
      case 614:
        recurrence.firstDayOfWeek = getValueInt();
        break;
      case 612:
        recurrence.calendarType = getValueInt();
        break;
      case 613:
        recurrence.isLeapMonth = getValueInt();
      }
    }
  }

  /**
   * Reserves a placeholder at the end of the batch and returns its index for addTaskInsert. For a
   * change whose row exists, deletes by that _id and by every row with the same sync_id in this
   * mailbox are queued first, so a change becomes delete then re-insert and the task gets a new
   * _id. A change with no local row is handled exactly like an add.
   */
  private int addTaskOperation(String serverId, boolean isChange)
  {
    int index;
    if (isChange)
    {
      long id = queryTaskIdBySyncId(serverId);
      if (id != -1L)
      {
        log("Delete the original taskinfo and recreate taskinfo ", serverId);
        this.operations.deleteTaskInfoByIdAndSyncId(id, serverId);
        index = this.operations.addTaskInfoOperation(AbstractSyncAdapter.EMPTY_OPERATION);
      }
      else
      {
        log("EasTaskSyncAdapter", "Changed item not found; treating as new.");
        index = this.operations.addTaskInfoOperation(AbstractSyncAdapter.EMPTY_OPERATION);
      }
    }
    else
    {
      index = this.operations.addTaskInfoOperation(AbstractSyncAdapter.EMPTY_OPERATION);
    }
    return index;
  }

  private void readTaskBody(String serverId, boolean isChange)
  {
    // The placeholder is reserved before the fields are read, so it sits after any deletes queued
    // for a change.
    ContentValues values = newTaskValues(serverId);
    int index = addTaskOperation(serverId, isChange);
    // A later tag overwrites an earlier one for the same column; the description can come from
    // 581, 609 or 1098, and whichever comes last is kept.
    while (nextTag(29) != END)
    {
      switch (this.tag)
      {
      // These tags are read past like unknown ones; this includes 588, which writeDateValue sends
      // as the local due time, so the due date is taken from 589 only.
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
        values.put("description", getValue());
        break;
      case 608:
        values.put("title", getValue());
        break;
      case 609:
        // Decoded with default Base64 flags and turned into text with the platform default
        // charset.
        values.put("description", new String(Base64.decode(getValue(), 0)));
        break;
      case 1098:
        values.put("description", readDescriptionText(serverId));
        break;
      case 587:
        // Stored as a Long, which writeTaskEntity reads back with getAsLong.
        Time completedTime = new Time();
        completedTime.parse3339(getValue());
        completedTime.switchTimezone(Time.getCurrentTimezone());
        values.put("date_completed", Long.valueOf(completedTime.toMillis(true)));
        break;
      case 590:
        values.put("importance", Integer.valueOf(getValueInt()));
        break;
      case 586:
        values.put("completed", Integer.valueOf(getValueInt()));
        break;
      case 589:
        Time dueTime = new Time();
        // The zone is UTC before parsing, so text without an offset is read as UTC; the millis are
        // stored as a decimal string that writeDateValue turns back into a number with
        // Long.parseLong.
        dueTime.switchTimezone("UTC");
        dueTime.parse3339(getValue());
        values.put("due_date", Long.toString(dueTime.toMillis(true)));
        break;
      case 605:
        values.put("sensitivity", Integer.valueOf(getValueInt()));
        break;
      case 607:
        Time startTime = new Time();
        startTime.switchTimezone("UTC");
        startTime.parse3339(getValue());
        values.put("start_date", Long.toString(startTime.toMillis(true)));
        break;
      case 603:
        int hasReminder = getValueInt();
        values.put("has_reminder", Integer.valueOf(hasReminder));
        // Order matters: a 604 tag that follows still stores a reminder time.
        if (hasReminder == 0)
          values.putNull("info_reminder_time_millis");
        break;
      case 604:
        // Unlike the due and start dates, this parse uses the zone a new Time starts with.
        Time reminderTime = new Time();
        reminderTime.parse3339(getValue());
        values.put("info_reminder_time_millis", Long.toString(reminderTime.toMillis(true)));
        break;
      case 591:
        // rrule and is_recurrence are written only when a rule was produced; otherwise neither
        // column is set.
        String rrule = readRecurrence(values);
        if (rrule != null)
        {
          values.put("rrule", rrule);
          values.put("is_recurrence", Integer.valueOf(1));
        }
        break;
      }
    }
    // An insert is queued even when no tags were read, carrying only the starting values and an
    // empty title.
    addTaskInsert(index, values);
  }

  /**
   * The server id is kept between child tags, so a body tag uses the id read before it; a body
   * that comes before any server id is inserted with a null sync_id.
   */
  private void readAddCommand()
  {
    String serverId = null;
    while (true)
    {
      if (nextTag(7) == END)
        return;
      String prevServerId = serverId;
      switch (this.tag)
      {
      default:
        skip();
        serverId = prevServerId;
        break;
      case 29:
        readTaskBody(serverId, false);
        serverId = prevServerId;
        break;
      case 13:
        serverId = getValue();
      }
    }
  }

  /**
   * Each server id tag queues two deletes, by the found _id and by sync_id in this mailbox; an id
   * with no local row is ignored.
   */
  private void readDeleteCommand()
  {
    while (true)
    {
      if (nextTag(9) == END)
        return;
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 13:
        String serverId = getValue();
        long id = queryTaskIdBySyncId(serverId);
        if (id != -1L)
        {
          log("Deleting ", serverId);
          this.operations.deleteTaskInfoAndSyncId(id, serverId);
        }
        break;
      }
    }
  }

  private void readChangeCommand()
  {
    String serverId = null;
    while (true)
    {
      if (nextTag(8) == END)
        return;
      String prevServerId = serverId;
      switch (this.tag)
      {
      default:
        skip();
        serverId = prevServerId;
        break;
      case 29:
        log("Changing " + serverId);
        readTaskBody(serverId, true);
        serverId = prevServerId;
        break;
      case 13:
        serverId = getValue();
      }
    }
  }

  /**
   * Queues one update per add reply, and only when the reply named a client id. A missing server
   * id is replaced by FAIL: plus the status: no status tag gives FAIL:-1, and status 8 gives
   * FAIL:8. The client id must parse as an integer; it is the row _id that sendLocalChanges sent
   * under tag 12.
   */
  private void readAddResponse()
  {
    int status = -1;
    String clientId = null;
    ContentValues values = new ContentValues();
    String serverId = null;
    while (true)
    {
      if (nextTag(7) == END)
      {
        if (clientId != null)
        {
          if (serverId == null)
            serverId = "FAIL:" + status;
          values.put("sync_id", serverId);
          this.operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(TaskSyncAdapter.TASKINFO_URI, Integer.valueOf(clientId).intValue())).withValues(values));
          log("New taskinfo " + clientId + " was given serverId: " + serverId);
        }
        return;
      }
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 12:
        clientId = getValue();
        break;
      case 14:
        status = getValueInt();
        if (status == 1)
          break;
        if (status == 8)
          log("Attempt to add taskinfo failed with status: " + status + "(ObjectNotFound)");
        else
          log("Attempt to add taskinfo failed with status: " + status);
        break;
      case 13:
        serverId = getValue();
      }
    }
  }

  /**
   * Only logs and queues no operation; the log line needs both a server id and a status tag.
   */
  private void readChangeResponse()
  {
    String status = null;
    String serverId = null;
    while (true)
    {
      if (nextTag(8) == END)
      {
        if ((serverId != null) && (status != null))
          log("Changed taskinfo " + serverId + " failed with status: " + status);
        return;
      }
      switch (this.tag)
      {
      default:
        skip();
        break;
      case 13:
        serverId = getValue();
        break;
      case 14:
        status = getValue();
      }
    }
  }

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
    catch (RemoteException e)
    {
      throw new IOException("Remote exception caught in commit(); will retry");
    }
    boolean hasResults;
    // A null result makes commit return false, and neither the body fetch nor cleanup runs.
    if (this.operations.mResults != null)
    {
      // Bodies are fetched only after the inserts are applied; an IOException from the fetch
      // leaves commit before cleanup runs.
      if (!this.clientIds.isEmpty())
        this.adapter.fetchTaskBodies(this.clientIds);
      this.adapter.cleanup();
      hasResults = true;
    }
    else
    {
      hasResults = false;
    }
    return hasResults;
  }

  @Override
  public void parseSyncCommands()
  {
    // Inside tag 22, add, delete and change commands are each read by their own method and
    // followed by finishCommand; any other child is skipped.
    while (true)
    {
      if (nextTag(22) == END)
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
    // Inside tag 6, replies to adds and changes are read, and other children are skipped.
    while (true)
    {
      if (nextTag(6) == END)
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
