/*
 * Account authenticator that adds accounts of one fixed type. If the options lack a username or
 * password, addAccount returns an intent for the setup chooser, carrying the response so that
 * screen can report back. Otherwise it creates the account directly, sets which content
 * authorities sync for it, and returns the account name and type. Every other authenticator
 * operation returns null.
 */
package com.android.email.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.email.activity.setup.AccountSetupChooser;

class PopImapAuthenticatorService$PopImapAuthenticator extends
		AbstractAccountAuthenticator {
	final PopImapAuthenticatorService service;

	public PopImapAuthenticatorService$PopImapAuthenticator(
			final PopImapAuthenticatorService service, final Context context) {
		super(context);
		this.service = service;
	}

	@Override
	public Bundle addAccount(final AccountAuthenticatorResponse response,
			final String accountType, final String authTokenType,
			final String[] requiredFeatures, final Bundle options) {
		Bundle b = null;
		// A null options bundle, or a missing credential key, sends the caller to interactive
		// setup.
		if (options == null || !options.containsKey("password") || !options.containsKey("username")) {
			b = new Bundle();
			final Intent intent = AccountSetupChooser
					.newAccountIntent(service);
			// These keys match AccountManager's authenticator-response and intent keys, so the
			// framework can launch the setup screen.
			intent.putExtra("accountAuthenticatorResponse", response);
			b.putParcelable("intent", intent);
		} else {
			// The username option becomes the account name; the password is stored with the
			// account and no user data is added.
			final Account account = new Account(options.getString("username"),
					"com.teltario.email");
			final AccountManager accountManager = AccountManager.get(service);
			accountManager.addAccountExplicitly(account,
					options.getString("password"), null);
			// Automatic sync of the email provider follows the boolean under the "email" key,
			// false when it is absent; in this branch the provider is always marked syncable.
			final boolean contactsSyncEnabled =
					options.containsKey("email") ? options
							.getBoolean("email") : false;
			ContentResolver.setIsSyncable(account,
					"com.teltario.email.provider", 1);
			ContentResolver.setSyncAutomatically(account,
					"com.teltario.email.provider", contactsSyncEnabled);
			// Contacts and calendar are marked not syncable for this account.
			ContentResolver.setIsSyncable(account,
					"com.android.contacts", 0);
			ContentResolver.setIsSyncable(account,
					"com.android.calendar", 0);
			// These keys match AccountManager's account name and type keys, the result expected
			// from a direct add.
			b = new Bundle();
			b.putString("authAccount", options.getString("username"));
			b.putString("accountType", "com.teltario.email");
		}
		return b;
	}

	@Override
	public Bundle confirmCredentials(
			final AccountAuthenticatorResponse response, final Account account,
			final Bundle options) {
		// This operation and those below do no work and return null.
		return null;
	}

	@Override
	public Bundle editProperties(final AccountAuthenticatorResponse response,
			final String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(final AccountAuthenticatorResponse response,
			final Account account, final String authTokenType,
			final Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(final String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(final AccountAuthenticatorResponse response,
			final Account account, final String[] features) {
		return null;
	}

	@Override
	public Bundle updateCredentials(
			final AccountAuthenticatorResponse response, final Account account,
			final String authTokenType, final Bundle options) {
		return null;
	}
}
