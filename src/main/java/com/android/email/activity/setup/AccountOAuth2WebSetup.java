/*
 * Concrete sign-in activity that shows the provider's authorization page in a WebView. The nested
 * client and exchange task reach into its package-visible fields to move from the page to tokens.
 * Each load of the page clears cookies, and on re-sign-in it builds the authorization URL from the
 * account's email. A retry, authorization error, cancelled check or duplicate account reloads the
 * page so the user can try again. createReSignInIntent builds the intent that starts a re-sign-in
 * for a stored account.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.email.R;
import com.android.email.activity.UiUtilities;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.OAuth2Credential;
import com.teltario.analytics.EventSender;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountOAuth2WebSetup extends AccountOAuth2SetupActivity {
	final static String TAG = AccountOAuth2WebSetup.class.getSimpleName();
	private View loadingView;
	/**
	 * A copy of the base class's provider, kept here so the nested client and task can read it
	 * directly.
	 */
	OAuth2Provider authProvider;
	WebView webView;

	private String authCode;

	final void setAuthCode(String code) {
		authCode = code;
	}

	/**
	 * Decodes the payload, the second part of the token, as URL-safe Base64 JSON and reads its
	 * "email" field. A token with fewer than two parts, or JSON without "email", returns "".
	 */
	final String parseEmailFromIdToken(String idToken) {
		String email = "";
		try {
			// the payload is the second dot-separated part of the token
			String[] s = idToken.split("\\.");
			String res = new String(Base64.decode(s[1], Base64.URL_SAFE), "UTF-8");

	        // Calling constructor of JSONObject
	        JSONObject obj = new JSONObject(res);
	        email = obj.getString("email");
		} catch (ArrayIndexOutOfBoundsException e){
		} catch (UnsupportedEncodingException e1) {
		} catch (JSONException e) {
		}
		return email;
	}

	final void loadAuthPage() {
		if (webView == null) {
			return;
		}
		// The client is reinstalled because a successful code capture detaches it.
		webView.setWebViewClient(new AccountOAuth2WebSetup$OAuth2WebViewClient(this));
		CookieSyncManager.createInstance(this);
		// Clearing cookies keeps the provider from silently reusing a previous session.
		CookieManager.getInstance().removeAllCookie();	
		String authorizationUrl;
		if(isReSignIn){
			if(reSignInAccount == null) {
				finish();
				return;
			}
			authorizationUrl = authProvider.buildAuthorizationUrl(reSignInAccount.mEmailAddress);
		}else{
			authorizationUrl = authProvider.getAuthorizationUrl();
		}
		webView.loadUrl(authorizationUrl);
		// Made visible again because the web client hides the view after capturing a code.
		webView.setVisibility(View.VISIBLE);
	}

	final String getAuthCode() {
		return authCode;
	}

	/**
	 * Shows the error toast and restarts the sign-in from the authorization page.
	 */
	final void onAuthFailed() {
		showErrorMessage();
		loadAuthPage();
	}
	
	private void showProgress() {
		UiUtilities.setVisibilitySafe(loadingView, View.VISIBLE);
	}

	final void hideProgress() {
		UiUtilities.setVisibilitySafe(loadingView, View.GONE);
	}

	public static Intent createReSignInIntent(Context context, long accountId) {
	    Intent result = new Intent(context, AccountOAuth2WebSetup.class);
	    Account a = Account.restoreAccountWithId(context, accountId);
	    try{
	    OAuth2Credential oAuth2 = a.getRecvAuth(context)
	        .getCredential(context);
	    // An account with no stored credential falls back to a fixed default provider id.
	    if (oAuth2 == null) {
	    	result.putExtra("OAuth2_ProviderId", "google");
	    } else {
	    	result.putExtra("OAuth2_ProviderId", oAuth2.mProviderId);
	    }
	    result.putExtra("OAuth2_ReSignIn", true);
	    result.putExtra("OAuth2_ReSignIn_AccountId", accountId);
	    return result;
	    }catch (NullPointerException npe){
	    	// Builds a message naming the first missing link, e.g. "Account is null" or "HostAuth
	    	// is null, Key: …", reports it and rethrows a NullPointerException carrying that
	    	// message.
	    	HostAuth auth = a != null ? a.getRecvAuth(context) : null;
	    	String tempMsg = a == null ? "Account is null" : auth == null ? "HostAuth is null"
	    			: auth.mCredential != null? "Credential is not null" : "Credential is null";
	    	String tempKey = auth == null ? "" : ", Key: " + auth.mCredentialKey;
	    	String msg = tempMsg + tempKey;
	    	EventSender.sendExceptionReport(context, "Googleplay NPE", "https://play.google.com/apps/publish/?dev_acc=DEVELOPER_ACCOUNT_ID#ErrorClusterDetailsPlace:p=com.example.email&et=CRASH&lr=LAST_7_DAYS&ecn=java.lang.NullPointerException&tf=AccountOAuth2WebSetup.java&tc=com.android.email.activity.setup.AccountOAuth2WebSetup&tm=createReSignInIntent&nid&an&c&s=new_status_desc", msg);
	    	throw new NullPointerException(msg);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setupColorfulLayout(R.layout.account_setup_weboauth2_colorful);
		// This is null when the base onCreate finished early, because the provider is built only
		// after the intent checks pass.
		authProvider = getOAuthProvider2();
		if(authProvider == null){
			EmailLog.e(TAG, "getOAuthProvider() is null, shouldn't happen!");
		}
		webView = (WebView) findViewById(R.id.web);
		loadingView = findViewById(R.id.loading_progress);
		WebSettings s = webView.getSettings();
		s.setJavaScriptEnabled(true);
		// JavaScript is on for the provider's page, and the WebView is told not to save form data.
		s.setSaveFormData(false);
		webView.setWebViewClient(new AccountOAuth2WebSetup$OAuth2WebViewClient(this));
		// The page is loaded only on first creation; after recreation the WebView state comes back
		// through onRestoreInstanceState.
		if (savedInstanceState == null) {
			loadAuthPage();
			showProgress();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history with the activity state so a rotated or recreated activity
		// shows the same page.
		webView.saveState(outState);
	}

	@Override
	public void onSetupRetry() {
		loadAuthPage();
	}

	@Override
	public void showDuplicateAccountDialog(String email) {
		super.showDuplicateAccountDialog(email);
		loadAuthPage();
	}

	@Override
	public void onAuthorizationError() {
		showErrorMessage();
		loadAuthPage();
	}

	@Override
	public void onCheckSettingsCancelled() {
		loadAuthPage();
	}

}
