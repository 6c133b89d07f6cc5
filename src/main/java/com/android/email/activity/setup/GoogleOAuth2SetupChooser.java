/*
 * Lets the user pick a Google account already on the device for OAuth2 mail setup, with
 * browser-based setup as the fallback. onCreate lists the device's accounts of the provider's
 * type, drops those already set up as email accounts, and appends a last entry that opens web
 * setup; if none remain it goes straight to web setup. A click runs GetCodeTask, which asks Play
 * services for a server auth code, then ExchangeCodeForTokenTask trades that code for an access
 * token, stores the user's email and calls setUpAccount. Recoverable auth errors loop through
 * onActivityResult using retryCount, failed exchanges loop back through GetCodeTask using
 * exchangeRetryCount, and maxRetryCount caps both counters.
 */
package com.android.email.activity.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.NotificationController;
import com.android.email.R;
import com.android.email.mail.internet.OAuth2Authenticator;
import com.android.email.mail.internet.OAuth2Authenticator.AuthenticationResult;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.teltario.analytics.EventSender;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class GoogleOAuth2SetupChooser extends
		AccountOAuth2SetupActivity implements AdapterView.OnItemClickListener {
	static final String TAG = GoogleOAuth2SetupChooser.class
			.getSimpleName();
	private ListView mList;
	/**
	 * Request code for the Play services recovery screen; onActivityResult retries the code
	 * request when it returns RESULT_OK.
	 */
	private final int requestCodeAuthRecovery = 1;
	/**
	 * Request code used once recovery retries are used up; onActivityResult then resets retryCount
	 * and only shows a toast.
	 */
	private final int requestCodeAuthError = 2;
	/**
	 * Shared by onCreate, the adapter and onItemClick. Once the list is shown, its last element is
	 * the appended web-setup placeholder.
	 */
	private ArrayList accountList = null;
	
	private final int maxRetryCount = 3;
	/**
	 * Counts recovery round trips: onActivityResult increments it on RESULT_OK, and a non-empty
	 * code or the error path resets it to 0.
	 */
	int retryCount = 0;
	/**
	 * Counts exchange retries. onItemClick resets it to 0, so each click allows one exchange plus
	 * up to three retries.
	 */
	int exchangeRetryCount = 0;

	/**
	 * Both tasks register here, so tracker.cancelAll() in onItemClick can stop any code request or
	 * exchange that is still pending.
	 */
	final EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();

	/**
	 * Get and exchange access code here.
	 * 
	 */
	private class GetCodeTask extends EmailAsyncTask<Void, Void, String> {
		private String accountName;
		private boolean recoveryStarted = false;

		GetCodeTask(String accountName) {
			super(tracker);
			this.accountName = accountName;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The "oauth2:server:client_id:" form asks Play services for a one-time server auth
			// code for this client id rather than an access token. The Google+ login scope is
			// added in front of the provider's own scope.
			final String scope = "oauth2:server:client_id:"
					+ provider.getClientId() + ":api_scope:"
					+ "https://www.googleapis.com/auth/plus.login "
					+ provider.getScope();
			// Request the server auth code here
			String code = "";
			Bundle b = new Bundle();
			b.putString("request_visible_actions", "");
			try {
				code = GoogleAuthUtil.getToken(mContext,
						accountName, scope, b);
			} catch (UserRecoverableAuthException e) {
				Intent intent = e.getIntent();
				// With maxRetryCount 3, recovery is offered while retryCount is 0, 1 or 2. After
				// three RESULT_OK round trips, the next recoverable error goes to the error
				// request code instead.
				if (retryCount < maxRetryCount) {
					EmailLog.d(TAG, "getToken failed!", e);
					intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
					((Activity) mContext).startActivityForResult(intent,
							requestCodeAuthRecovery);
					// Tells onSuccess that an empty code is expected here, because the recovery
					// screen will start a new GetCodeTask, so no error message is shown.
					recoveryStarted = true;
				} else  // retries used up
					((Activity) mContext).startActivityForResult(intent,
							requestCodeAuthError);
			} catch (IOException e) {
				EmailLog.e(TAG, "getToken failed!", e);
			} catch (GoogleAuthException e) {
				EmailLog.e(TAG, "getToken failed!", e);
			}
			
			return code;
		}

		@Override
		protected void onSuccess(String code) {
			// Here, we get the Code, try to exchange a token for the same
			hideWaitDialog();
			if (TextUtils.isEmpty(code)) {
				if (!recoveryStarted) {
					EmailLog.e(TAG, "Code is empty and not AuthRecovery!");
					showErrorMessage();
				}
			} else {
				showWaitDialog();
				// A code was obtained, so later recoverable errors get a fresh set of three
				// recovery attempts.
				retryCount = 0; //reset retry count for the next
				new ExchangeCodeForTokenTask(accountName, code).execute(new Void[0]);
			}
		}
	}
	
	private class ExchangeCodeForTokenTask extends EmailAsyncTask<Void, Void, AuthenticationResult> {
		private final String accountName;
		private final String authCode;
		private boolean needsRetry = false;

		ExchangeCodeForTokenTask(String accountName, String authCode) {
			super(tracker);
			this.accountName = accountName;
			this.authCode = authCode;
		}

		@Override
		protected AuthenticationResult doInBackground(Void... params) {
			return exchangeToken(params);
		}

		@Override
		protected void onSuccess(AuthenticationResult ares) {
			handleResult(ares);
		}

		/**
		 * Handles the final step of the setup process, once the request to the
		 * server is complete. In the case of a successful auth exchange, this
		 * results in immediately invoking account setup.
		 */

		protected void handleResult(AuthenticationResult aresp) {
			hideWaitDialog();

			if (aresp == null) {
				// Only a token request that was rejected with a MessagingException, and whose code
				// was cleared, sets needsRetry. Trace: retries run at counts 0, 1 and 2, and the
				// fourth failure shows the error.
				if (needsRetry && exchangeRetryCount < maxRetryCount) {
					exchangeRetryCount++;
					showWaitDialog();
					// A fresh code is needed because the old one was cleared, so the retry
					// restarts at GetCodeTask instead of exchanging again.
					new GetCodeTask(accountName).execute(new Void[0]);
				} else
					showErrorMessage();
			} else
				setUpAccount(aresp);
		}

		protected AuthenticationResult exchangeToken(Void... dummy) {
			AuthenticationResult authres = null;

			// An empty code skips the exchange and returns null, which handleResult reports as an
			// error.
			if (!TextUtils.isEmpty(authCode)) {
				OAuth2Authenticator authenticator = new OAuth2Authenticator();
				try {
					authres = authenticator.requestAccessToken(provider,
							authCode, false);
					try {
						String info = authenticator.getUserInfo(provider,
								authres.accessToken);
						// A user-info body without a usable email is only logged in setUserInfo,
						// so the exchange still returns its result.
						setUserInfo(info);
					} catch (MessagingException e) {
						EmailLog.e(TAG, "getUserInfo failed!", e);
						return null;
					} catch (IOException e){
						EmailLog.e(TAG, "getUserInfo failed!", e);
						return null;
					}
				} catch (IOException e) {
					EmailLog.e(TAG, "requestAccess failed!", e);
					return null;
				} catch (MessagingException e) {
					EmailLog.e(TAG, "requestAccess failed!", e);
					// Clear the stale token so a retry fetches a fresh one
					try {
						// Only this path sets needsRetry to true, and authres stays null, so
						// handleResult retries instead of giving up.
						GoogleAuthUtil.clearToken(mContext, authCode);
						needsRetry = true;
					} catch (GooglePlayServicesAvailabilityException e1) {
						EmailLog.e(TAG, "clearToken failed!", e1);
						needsRetry = false;
						return null;
					} catch (GoogleAuthException e1) {
						EmailLog.e(TAG, "clearToken failed!", e1);
						needsRetry = false;
						return null;
					} catch (IOException e1) {
						EmailLog.e(TAG, "clearToken failed!", e1);
						needsRetry = false;
						return null;
					}
				}
			}
			return authres;
		}
	}
	
	private class AccountListAdapter extends ArrayAdapter<Account> {
		private ArrayList accounts;

		public AccountListAdapter(Context context, int textViewResourceId,
				ArrayList accounts) {
			super(context, textViewResourceId, accounts);
			this.accounts = accounts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				// Every row, including the placeholder, uses the same layout. The provider icon is
				// hidden below, so only the title text shows.
				v = vi.inflate(R.layout.account_oauth_browser, null);
			}
			final Account a = (Account) accounts.get(position);
			if (a != null) {
				ImageView icon = (ImageView) v.findViewById(R.id.provider_icon);
				TextView tv = (TextView) v.findViewById(R.id.auth_webpage_title);
				if (icon != null) {
					icon.setVisibility(View.GONE);
				}
				if (tv != null) {
					// A nameless account is labeled with the "other account" string. The appended
					// placeholder already carries that string as its name.
					if (a.name.length() == 0) {
						String add_off = getString(R.string.FULL_EMAIL_SETTINGS_UI_MGT_SELECT_GOOGLE_OTHER_ACCOUNT);
						tv.setText(add_off);
					} else
						tv.setText(a.name);
				}
			}
			return v;
		}
	}
	
	OAuth2Provider provider;
	
	// Lanuch AccountOAuth2WebSetup to handle setup
	private void startWebSetup() {
		Intent i = new Intent(this, AccountOAuth2WebSetup.class);
		i.putExtra("OAuth2_ProviderId", provider.getId());
		// SINGLE_TOP reuses a web setup activity that is already on top instead of stacking a
		// second one.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	public static Intent getLaunchIntent(Context context, String providerId) {
		Intent i;
		// Any status other than SUCCESS, such as Play services missing or out of date, sends the
		// user to browser setup. Both targets receive the same provider id extra.
		switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)) {
		case ConnectionResult.SUCCESS:
			i = new Intent(context, GoogleOAuth2SetupChooser.class);
			break;
		default:
			// WebSetup is OK if there's no gms installed
			i = new Intent(context, AccountOAuth2WebSetup.class);
		}
		i.putExtra("OAuth2_ProviderId", providerId);
		return i;
	}

	/** Takes the signed-in user's address from the provider's user info (JSON). */
	void setUserInfo(String info) {
		try {
			// getString throws JSONException when the "email" key is missing, so setEmailAddress
			// is only called with a value that is present.
			setEmailAddress(new JSONObject(info).getString("email"));
		} catch (JSONException e) {
			EmailLog.e(TAG, "no email in user info", e);
		}
	}

	@Override
	public void onAuthorizationError() {
		showErrorMessage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The account name is read from the returned intent's KEY_ACCOUNT_NAME extra. Each
		// successful recovery uses one of the maxRetryCount attempts before the code request runs
		// again.
		if (requestCode == requestCodeAuthRecovery) {
			if (resultCode == Activity.RESULT_OK) {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				retryCount ++;
				new GetCodeTask(accountName).execute(new Void[0]);
			} else
				EmailLog.d(TAG, "resultCode != RESULT_OK, resultCode = " + resultCode);
		} else if (requestCode == requestCodeAuthError) {
			// GetCodeTask error; abort setup
			EmailLog.e(TAG, "GetCodeTask is facing some problem...");
			retryCount = 0; //reset retry count for the next
			Utility.showToast(mContext, R.string.Email_connect_error_unknown);
		} else
			EmailLog.e(TAG, "requestCode != 1, " + " requestCode=" + requestCode
					+ ", resultCode=" + resultCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupColorfulLayout(R.layout.email_oauth_settings);
		
		provider = getOAuthProvider2();
		// Both tasks and the account query depend on provider, so without one the activity closes
		// before building any UI.
		if (provider == null) {
			EmailLog.e(TAG, "getOAuthProvider() is null, shouldn't happen!");
			finish();
			return;
		}

		accountList = AccountSettingsUtils.getAccountsByType(mContext, provider.getAccountType());
		
		// remove existed email account
		final ArrayList excludeList = AccountSettingsUtils.getAccountsByType(mContext,
				"com.teltario.email");
    	
    	// Drops Google accounts whose names already exist as "com.teltario.email" accounts, compared
    	// case-insensitively. Each match is also removed from excludeList, so one existing account
    	// removes at most one Google account.
    	Iterator<Account> aiter = accountList.iterator();
    	while (aiter.hasNext()) {
    		Account a = aiter.next();
    		String googleAccoutnName = a.name;
    		
    		Iterator<Account> eiter = excludeList.iterator();
        	while (eiter.hasNext()) {
        		Account ex_a = eiter.next();
        		String emailAccoutnName = ex_a.name;

            	if (googleAccoutnName.equalsIgnoreCase(emailAccoutnName)) {
            		eiter.remove();
            		aiter.remove();
            		break;
            	}
        	}
    	}
    	
    	Intent intent = getIntent();
    	if (intent != null) {
			int intent_bundle = intent.getIntExtra("set_google_account_by_notification", -1);
			// An absent extra yields -1, so the notification is cancelled and the event is sent
			// only when the launching intent carries exactly 8.
			if (intent_bundle == 8) {
				NotificationController.getInstance(this).cancelGoogleAuthNotice();
				EventSender.sendCreateGoogleAccountFromNoti(getApplicationContext());
			}
		}
		
		// The check runs before the placeholder is appended, so "empty" means no Google account is
		// left that isn't already set up for email.
		if (accountList.isEmpty()) {
			startWebSetup();
			finish();
		} else {
			// The placeholder must stay last, because onItemClick treats the final position as the
			// web-setup choice.
			accountList.add(new Account(getResources().getString(R.string.FULL_EMAIL_SETTINGS_UI_MGT_SELECT_GOOGLE_OTHER_ACCOUNT), "com.teltario.email"));
			final AccountListAdapter adapter = new AccountListAdapter(
					this, R.layout.email_oauth_settings, this.accountList);

			// Set up the account list.
			mList = (ListView) findViewById(R.id.account_list_view);
			mList.setAdapter(adapter);
			mList.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			final long id) {
		// Without a network, the click only shows a toast, and no dialog or task is started.
		if (!Utility.isNetworkConnected(this)) {
			Utility.showToast(mContext, R.string.Email_connect_error_network_disconnected);
		}
		else if (position == accountList.size() - 1) {
			hideWaitDialog();
			tracker.cancelAll();
			startWebSetup();
		} else {
			final Account a = (Account) accountList.get(position);
			// Each new account choice starts with a full set of exchange retries.
			exchangeRetryCount = 0;
			showWaitDialog();
			new GetCodeTask(a.name).execute(new Void[0]);
		}

	}
}
