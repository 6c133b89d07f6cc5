/*
 * Parses an ActiveSync task fetch response and updates each fetched task's description in the task
 * provider in one batch. parse checks the root tag and walks the top-level tags. It stops early on
 * any status value other than 1, and passes task lists to parseTaskList, which hands each task to
 * parseTask. parseTask reads the server id and the description (through parseDescription and
 * parseText) and queues an update that matches on sync id and mailbox id. Updates build up in
 * pendingOperations, and commit runs only after the whole stream is parsed, so a false return
 * writes nothing.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.android.exchange.EasSyncService;
import com.android.exchange.utility.TaskUtilities;
import com.teltario.contract.TaskContract$TaskInfo;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Task fetch parser for ActiveSync (EAS)
 * 
 *         This class is used specifically for task fetch command
 * 
 */
public class TaskFetchParser extends Parser {

	private static final Uri taskUri = TaskUtilities
			.toTaskUri(TaskContract$TaskInfo.CONTENT_URI);

	private final EasSyncService syncService;
	private final String mailboxId;

	private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

	public TaskFetchParser(final InputStream in,
			final EasSyncService service, final long mailboxId) {
		super(in);
		syncService = service;
		// Kept as a string because it is used directly as a selection argument.
		this.mailboxId = Long.toString(mailboxId);
	}

	private final String parseDescription(final String syncId)
			throws Parser.EasParserException {
		String description = null;
		while (nextTag(1291) != 3) {
			switch (tag) {
			case 1098:
				description = parseText();
				break;
			default:
				skipTag();
			}
		}
		return description;
	}

	private void commit() {
		// Holds the service's synchronizer and writes nothing once the service is stopped; batch
		// failures are swallowed, so parse still returns true.
		synchronized (syncService.getSynchronizer()) {
			if (syncService.isStopped())
				return;
			try {
				if (!pendingOperations.isEmpty()) {
					syncService.mContentResolver.applyBatch(
							"com.teltario.task", pendingOperations);
				}
			} catch (RemoteException e) {
				// Nothing to do
			} catch (OperationApplicationException e) {
				// Nothing to do
			}
		}
	}

	private final String parseText() throws Parser.EasParserException {
		String value = null;
		while (nextTag(1098) != 3) {
			switch (tag) {
			case 1099:
				value = getValue();
				break;
			default:
				skipTag();
			}
		}
		return value;
	}

	private final boolean parseTaskList() throws Parser.EasParserException {
		while (nextTag(1294) != 3) {
			switch (tag) {
			case 1286:
				if (!parseTask()) {
					return false;
				}
				break;
			default:
				skipTag();
			}
		}
		return true;
	}

	private final boolean parseTask() throws Parser.EasParserException {
		String serverId = null;
		String description = null;
		while (nextTag(1286) != 3) {
			// Reset for each child tag; only a status value other than 1 clears it, which aborts
			// the whole parse before commit.
			boolean offTrac = true;
			switch (tag) {
			case 13:
				serverId = getValue();
				break;
			case 1291:
				description = parseDescription(serverId);
				break;
			case 1293:
				if (getValueInt() != 1) {
					offTrac = false;
				}
				break;
			default:
				skipTag();
			}
			if (!offTrac) {
				return false;
			}
		}
		if (description != null) {
			// Line endings are normalised, e.g. "a\r\nb" is stored as "a\nb".
			description = description.replace("\r\n", "\n");
		}
		// A task without a server id queues nothing; a missing description writes an explicit null
		// to the column.
		if (serverId != null) {
			ContentValues cv = new ContentValues();
			if (description != null) {
				cv.put("description", description);
			} else {
				cv.putNull("description");
			}
			pendingOperations.add(ContentProviderOperation
					.newUpdate(taskUri)
					.withSelection("sync_id=? AND mailbox_id=?",
							new String[] { serverId, mailboxId })
					.withValues(cv).build());
		}
		return true;
	}

	@Override
	public boolean parse() throws Parser.EasParserException {
		// The stream must open with tag 1285, otherwise parsing fails with an exception.
		if (nextTag(0) != 1285) {
			throw new Parser.EasParserException(this);
		}
		while (nextTag(0) != 3) {
			// These tags move straight on to the next tag without calling skipTag.
			if ((tag == 15) || (tag == 28)) {
				continue;
			}
			if (tag == 1293) {
				if (getValueInt() == 1) {
					continue;
				}
				return false;
			}
			if (tag == 1294) {
				if (!parseTaskList()) {
					return false;
				}
			} else {
				skipTag();
			}
		}
		commit();
		return true;
	}
}
