/*
 * Base activity for OAuth2 account sign-in. onCreate reads a provider id and an optional
 * re-sign-in account id from the launching intent, then builds the provider and a setup verifier
 * that has this activity as its callback. A subclass obtains tokens, calls setEmailAddress and
 * then setUpAccount, which packs the address and tokens into a configuration and credential for
 * the verifier. onCheckSettingsComplete2 then either refreshes and reopens an existing account or
 * moves a new account on to the options step. Any failure shows a toast and finishes the activity.
 * A progress dialog under the tag "wait_dialog" is shown and hidden around this work, and pause
 * and resume are passed on to the verifier.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.email.NotificationController;
import com.android.email.R;
import com.android.email.activity.ActivityHelper;
import com.android.email.activity.ProgressDialogFragment;
import com.android.email.activity.Welcome;
import com.android.email.mail.internet.OAuth2Authenticator.AuthenticationResult;
import com.android.email.provider.AccountBackupRestore;
import com.android.email.utils.ColorfulBarUtils;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.OAuth2Credential;
import com.android.emailcommon.utility.Utility;
import com.teltario.analytics.GATracker;
import com.teltario.analytics.TrackerManager;

/**
 * Implements both the settings-check callbacks and the verifier callbacks, so results from either
 * path arrive in this activity.
 */
public abstract class AccountOAuth2SetupActivity extends Activity implements
		AccountCheckSettingsFragment.Callbacks, AccountSetupVerifier$VerifierCallBack {
	private static final String TAG = AccountOAuth2SetupActivity.class
			.getSimpleName();
	protected Context mContext;
	private OAuth2Provider authProvider;
	private String emailAddress;
	/**
	 * Built fresh on each setUpAccount call and handed to the verifier.
	 */
	private Account4Configure accountConfig;
	private AccountSetupVerifier accountVerifier;
	private ProgressDialogFragment progressDialog;
	/**
	 * After onCreate, this is true only if the intent asked for re-sign-in and the account id
	 * could be restored, so reSignInAccount is non-null whenever it is true.
	 */
	protected boolean isReSignIn = false;
	protected Account reSignInAccount = null;

	protected void setEmailAddress(String address) {
		emailAddress = address;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	protected void showWaitDialog() {
		FragmentManager fm = getFragmentManager();
		if (fm == null) {
			EmailLog.w(TAG, "getFragmentManager() is null in showWait()");
			return;
		}

		// Reuses a dialog already attached under the tag, for example after the activity is
		// recreated, so a second one is not stacked on top.
		progressDialog = (ProgressDialogFragment) fm.findFragmentByTag("wait_dialog");
		if (fm.findFragmentByTag("wait_dialog") == null) {
			progressDialog = ProgressDialogFragment.newInstance("", 
	          this.getString(R.string.account_setup_check_settings_retr_info_msg, true),
	          true, false);
	      // show throws IllegalStateException once instance state has been saved; the error is
	      // printed and the dialog simply does not appear.
	      try {
	    	  progressDialog.show(fm, "wait_dialog");
	        } catch (IllegalStateException e) {
	          e.printStackTrace();
	        }
		}
	}

	protected void hideWaitDialog() {
		FragmentManager fm = getFragmentManager();
		if (fm == null) {
			EmailLog.w(TAG, "getFragmentManager() is null in hideWait()");
		}
		// The field is null after recreation, so the dialog is looked up by its tag instead.
		if (progressDialog == null) {
			progressDialog = (ProgressDialogFragment) fm.findFragmentByTag("wait_dialog");
		}
		if (progressDialog != null) {
			if (progressDialog.getFragmentManager() == null) {
				EmailLog.w(TAG, "mProgressDialogFragment.getFragmentManager() is null!");
			}

			try {
				// Dismissal is allowed after state loss so the dialog can be hidden while the
				// activity is stopping; both exception types are only logged.
				progressDialog.dismissAllowingStateLoss();
			} catch (NullPointerException e) {
				EmailLog.w(TAG, "npe in dismissAllowingStateLoss()", e);
			} catch (IllegalStateException e) {
				EmailLog.w(TAG, "IllegalStateException in dismissAllowingStateLoss()", e);
			}

			// Cleared so the next showWaitDialog looks up or creates the dialog again.
			progressDialog = null;
		}
	}
	
	protected void setupColorfulLayout(int layoutResId) {
		setContentView(R.layout.color_stripbar_container);
		ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(),
				layoutResId);
		ColorfulBarUtils.setupStatusBarViewById(this,
				2131492987, 2131755041);
	}

	protected void setUpAccount(AuthenticationResult res) {
		// setEmailAddress must be called first; an empty address throws.
		if (TextUtils.isEmpty(emailAddress)) {
			throw new IllegalArgumentException("forget to setEmailAddress()");
		}
		accountConfig = new Account4Configure();

		accountConfig.accountInfo.emailAddress = emailAddress;
		// The password is empty because the account authenticates with the OAuth2 tokens.
		accountConfig.accountInfo.password = "";
		OAuth2Credential oAuth2 = new OAuth2Credential();
		oAuth2.mProviderId = authProvider.getId();
		oAuth2.mAccessToken = res.accessToken;
		oAuth2.mRefreshToken = res.refreshToken;
		// expiresIn is in seconds and becomes an absolute time in milliseconds, e.g. expiresIn
		// 3600 at time T gives T + 3,600,000.
		oAuth2.mExpiration = System.currentTimeMillis() + res.expiresIn * 1000L;
		accountConfig.accountInfo.manualSetup = false;
		// Re-sign-in passes the existing account's id to the verifier; a new sign-in passes
		// NO_ACCOUNT.
		if(isReSignIn){
			accountVerifier.verifyOAuth2(accountConfig, oAuth2, reSignInAccount.mId,
				authProvider); 
		}else{
			accountVerifier.verifyOAuth2(accountConfig, oAuth2, Account.NO_ACCOUNT,
					authProvider); 
		}
	}

	public void showErrorMessage() {
		String err = "";
		Toast.makeText(mContext,
				mContext.getString(R.string.account_setup_failed_dlg_auth_message, err), 
				Toast.LENGTH_SHORT).show();
	}

	public void setProgress(boolean show) {
		if (show) {
			showWaitDialog();
		} else {
			hideWaitDialog();
		}
	}

	/** The provider refused the sign-in. */
	public void onAuthorizationError() {
		showErrorMessage();
	}

	public void showNote(String note) {
		Toast.makeText(mContext, note, Toast.LENGTH_LONG).show();
	}

	public OAuth2Provider getOAuthProvider2() {
		return authProvider;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in effect before any views are
		// built.
		if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
			setTheme(R.style.TintTheme);
		}
		super.onCreate(savedInstanceState);
		mContext = this;
		ActivityHelper.setupActivity(this);

		Intent intent = getIntent();
		// An early finish here leaves authProvider and accountVerifier null, which is why onPause
		// and onResume check the verifier for null.
		if (intent == null) {
			EmailLog.w(TAG, "getIntent() is null!");
			finish();
			return;
		}

		String id = intent.getStringExtra("OAuth2_ProviderId");
		if (TextUtils.isEmpty(id)) {
			EmailLog.w(TAG, "EXTRA_PROVIDER_ID is empty intent!");
			finish();
			return;
		}
		SetupData.init(0);

		isReSignIn = intent.getBooleanExtra("OAuth2_ReSignIn", false);			
		if(isReSignIn){
			// A missing id defaults to NO_ACCOUNT, the restore then returns null, and the flow
			// falls back to a new sign-in.
			long accountId = intent.getLongExtra("OAuth2_ReSignIn_AccountId", Account.NO_ACCOUNT);
			reSignInAccount = Account.restoreAccountWithId(mContext, accountId);
			if(reSignInAccount == null){
				isReSignIn = false;
			}else{
				reSignInAccount.setOAuthEnabled(true);
				// Stored in SetupData so that onCheckSettingsComplete2 can read the account back
				// through SetupData.getAccount.
				SetupData.setAccount(reSignInAccount);	
			}	
		}
		authProvider = new OAuth2Provider(this, id);
		accountVerifier = new AccountSetupVerifier(mContext, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This process-wide flag is read by the token-exchange task to decide whether to show the
		// dialog and whether to request a token at all.
		Utility.setActivityResumed(false);
		if (accountVerifier != null){
			accountVerifier.setPaused(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utility.setActivityResumed(true);
		if (accountVerifier != null){
			accountVerifier.setPaused(false);
		}		
	}

	/**
	 * Intentionally empty callbacks; subclasses override the ones they need.
	 */
	@Override
	public void onSetupRetry() {
	}

	@Override
	public void onCheckSettingsCancelled() {
	}

	@Override
	public void onAutoDiscoveryFinished(boolean foundSettings) {
	}

	@Override
	public void onAutoDiscoveryComplete(int result, HostAuth hostAuth) {
	}

	@Override
	public void startAccountCheck() {
		AccountCheckSettingsFragment f = 
				AccountCheckSettingsFragment.newInstance(3, null);
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.add(f, "AccountCheckSettingsFragment");
		t.addToBackStack("back");
		// The commit allows state loss so the check can start even when instance state has already
		// been saved.
		t.commitAllowingStateLoss();
	}

	@Override
	public void onCheckSettingsComplete2(int result) {
		// A result of 0 is success; any other code logs the code, shows the error toast and
		// finishes.
		if (result == 0) {
			if (isReSignIn) {
				Account account = SetupData.getAccount();
				HostAuth auth = account.getRecvAuth(mContext);
				OAuth2Credential oAuth2 = auth
						.getCredential(mContext);
				// Refreshes the access token from the stored refresh token, backs up accounts and
				// clears the login-failed notification for this account.
				oAuth2.refreshAccessToken(mContext,
						oAuth2.getRefreshToken());
				AccountBackupRestore.backup(mContext);
				NotificationController
						.getInstance(mContext)
						.cancelLoginFailed(
								account.mId);
				Intent i = Welcome
						.createAccountIntent(mContext,
								reSignInAccount.mId);
				// These flags clear the current task, so the reopened account starts in a fresh
				// task on top of home.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				startActivity(i);
				finish();
			} else {
				AccountSetupOptions.start(this);
				finish();
			}
		} else {
			EmailLog.d(TAG, "onCheckSettingsComplete() failed, with result code=" + result);
			showErrorMessage();
			finish();
		}
	}
	
	@Override
	public void onSetupFailed(boolean setupIncomingSuccess) {
		// The flag reporting incoming-settings success is ignored; every setup failure ends the
		// activity.
		showErrorMessage();
		finish();
	}
	
	@Override
	public void onAccountEmailChecked(String email) {
	}

	@Override
	public void showDuplicateAccountDialog(String email) {
		DuplicateAccountDialogFragment f = DuplicateAccountDialogFragment.newInstance(email);
		f.show(getFragmentManager(), "DuplicateAccountDialogFragment");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are paired with an analytics tracker so that visible time is recorded.
		TrackerManager.activityStart(this,
				GATracker.TrackerName.DailyUse);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackerManager.activityStop(this,
				GATracker.TrackerName.DailyUse);
	}

}
