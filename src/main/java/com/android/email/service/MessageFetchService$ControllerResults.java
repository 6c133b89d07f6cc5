/*
 * Receives the Controller's fetch-complete callbacks and advances the fetch service's two-slot
 * queue. Under the service lock it clears whichever slot (fetching or buffered) matches the
 * finished message and notifies the service's listeners. It then either moves the buffered message
 * into the fetching slot and starts it, or asks the service to stop when both slots are empty.
 */
package com.android.email.service;

import com.android.email.Controller$Result;
import com.android.emailcommon.mail.MessagingException;

class MessageFetchService$ControllerResults extends Controller$Result {
	final MessageFetchService service;

	MessageFetchService$ControllerResults(final MessageFetchService service) {
		this.service = service;
	}

	@Override
	public void onFetchComplete(final MessagingException result,
			final long mailboxId, final long messageId) {
		service.log('d', "downloadFullMessageCallback, mailboxId:"
				+ mailboxId + " messageId:" + messageId);
		// Same lock as fetchMessage and hasMessage, so slot changes here never interleave with new
		// requests.
		synchronized (service.mLock) {
			// A messageId of -1 is handled as a mailbox-level result: the fetching slot is cleared
			// and listeners are notified only when the in-progress message belongs to that
			// mailbox.
			if (messageId == -1L) {
				if (service.fetchingMessage != null
						&& service.fetchingMessage.mMailboxKey == mailboxId) {
					service.fetchingMessage = null;
					service.notifyResults(result, mailboxId, messageId);
				}
			} else {
				if (result == null) {
					service.log('d', "Message " + messageId
							+ " download complete.");
					if (service.fetchingMessage != null
							&& service.fetchingMessage.mId == messageId) {
						service.fetchingMessage = null;
					} else if (service.bufferedMessage != null
							&& service.bufferedMessage.mId == messageId) {
						service.bufferedMessage = null;
						service.log('w', "BufferredMesseg download finish!!!");
					} else {
						service.log('w', "Fetching message != downlading message.");
					}
				} else if (service.fetchingMessage != null
						&& service.fetchingMessage.mId == messageId) {
					service.fetchingMessage = null;
					service.log('w', "Fetching message:" + messageId + "fail");
				} else if (service.bufferedMessage != null
						&& service.bufferedMessage.mId == messageId) {
					service.bufferedMessage = null;
					service.log('w', "Fetching message != downlading message.");
				}

				service.notifyResults(result, mailboxId, messageId);
			}
			// Runs after every outcome, failures included. Example: fetching 5 completes while 7
			// is buffered; 5 is cleared, 7 moves up and startFetch downloads it.
			if (service.fetchingMessage == null && service.bufferedMessage != null) {
				// fetch bufferred message
				service.fetchingMessage = service.bufferedMessage;
				service.bufferedMessage = null;
				service.startFetch();
			} else if (service.fetchingMessage == null && service.bufferedMessage == null) {
				service.stopIfIdle();
			}
		}
	}
}
