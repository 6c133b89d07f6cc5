package com.android.email.service;

import android.os.Binder;

/**
 * This is the object that receives interactions from clients.
 */
public class MessageFetchService$MyBinder extends Binder {
	final MessageFetchService service;

	public MessageFetchService$MyBinder(final MessageFetchService service) {
		this.service = service;
	}

	/**
	 * Returns the service object itself, so clients must run in the same process.
	 */
	public MessageFetchService getService() {
		return service;
	}
}
