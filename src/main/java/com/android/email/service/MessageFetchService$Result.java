/*
 * Base listener for fetch results; onFetchComplete does nothing unless a subclass overrides it.
 */
package com.android.email.service;

import com.android.emailcommon.mail.MessagingException;

public abstract class MessageFetchService$Result {
	public void onFetchComplete(final MessagingException result,
			final long mailboxId, final long messageId) {
	}
}
