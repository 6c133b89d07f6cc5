/*
 * Background task that turns an authorization code into tokens and an email address, then passes
 * the outcome back to the web setup activity. The background step requests tokens and takes the
 * email from the ID token. If that is empty, it fetches the email with the refresh token and
 * stores it on the activity. Back on the main thread, a null result means failure; on re-sign-in
 * an email that differs from the account's own reloads the sign-in page, and otherwise
 * setUpAccount runs.
 */
package com.android.email.activity.setup;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.email.R;
import com.android.email.mail.internet.OAuth2Authenticator;
import com.android.email.mail.internet.OAuth2Authenticator.AuthenticationResult;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.utility.Utility;

import java.io.IOException;

class AccountOAuth2WebSetup$ExchangeCodeForTokenTask extends
		AsyncTask<String, Object, AuthenticationResult> {
	final AccountOAuth2WebSetup setup;

	AccountOAuth2WebSetup$ExchangeCodeForTokenTask(AccountOAuth2WebSetup setup) {
		super();
		this.setup = setup;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is shown only while the activity is resumed; the dialog code throws once
		// state has been saved.
		if (Utility.isActivityResumed())
			setup.showWaitDialog();
	}

	@Override
	protected AuthenticationResult doInBackground(String... params) {
		return exchangeCodeForToken(params);
	}

	@Override
	protected void onPostExecute(AuthenticationResult authResult) {
		onTokenExchangeResult(authResult);
	}

	protected void onTokenExchangeResult(AuthenticationResult authResult) {
		setup.hideWaitDialog();
		// Null covers every failure in exchangeCodeForToken: paused activity, missing code,
		// request errors or no email found.
		if (authResult == null) {
			setup.onAuthFailed();
		} else if (setup.reSignInAccount != null
				&& !setup.reSignInAccount.mEmailAddress
						.equals(setup.getEmailAddress())) {
			// Re-sign-in must use the same address as the stored account, so a different one is
			// rejected and the page is reloaded.
			Toast.makeText(
					setup.mContext,
					setup.mContext
							.getString(R.string.account_setup_failed_dlg_reAuth_diff_msg),
					Toast.LENGTH_SHORT).show();
			setup.loadAuthPage();
		} else
			setup.setUpAccount(authResult);
	}

	protected AuthenticationResult exchangeCodeForToken(String... params) {

		// Nothing is requested while the activity is paused; the task returns null and
		// onAuthFailed restarts the sign-in.
		if (!Utility.isActivityResumed())
			EmailLog.e("AccountOAuth2WebSetup",
					"Activity pause before requesting access token!");
		else if ((params.length >= 1) && (params[0] != null)) {
			AuthenticationResult authResult = null;

			OAuth2Authenticator auth = new OAuth2Authenticator();
			try {
				authResult = auth.requestAccessToken(setup.authProvider,
						params[0], true);
			} catch (IOException e) {
				EmailLog.e("AccountOAuth2WebSetup",
						"requestAccess failed!", e);
				return null;
			} catch (MessagingException e) {
				EmailLog.e("AccountOAuth2WebSetup",
						"requestAccess failed!", e);
				return null;
			}

			// The email from the ID token is preferred; a network lookup with the refresh token is
			// made only when that yields nothing.
			String email = "";
			String idToken = authResult.idToken;
			if (!TextUtils.isEmpty(idToken))
				email = setup.parseEmailFromIdToken(idToken);
			if (TextUtils.isEmpty(email)) {
				try {
					email = auth.fetchUserEmail(setup.authProvider,
							authResult.refreshToken);
				} catch (MessagingException e) {
					EmailLog.e("AccountOAuth2WebSetup", "get user info failed!", e);
					return null;
				} catch (IOException e) {
					EmailLog.e("AccountOAuth2WebSetup", "get user info failed!", e);
					return null;
				}
			}
			if (!TextUtils.isEmpty(email)) {
				// Set before returning so that setUpAccount's address check passes and the
				// mismatch test in onTokenExchangeResult can compare it.
				setup.setEmailAddress(email);
				return authResult;
			}

			return null;

		}
		return null;

	}

}
