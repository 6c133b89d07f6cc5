/*
 * Exchange server setup screen: it hosts the exchange fragment, drives its Next and Previous
 * buttons, and on first creation may start an automatic settings check. Checks run in a headless
 * AccountCheckSettingsFragment added to the back stack. Their outcome comes back through
 * onCheckFinished, which moves on to account options or closes the screen. The account and mode
 * live in SetupData, so startExchangeSetup stores them before the activity starts.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.email.R;
import com.android.email.activity.ActivityHelper;
import com.android.email.activity.UiUtilities;
import com.android.email.utils.ColorfulBarUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.Utility;

public class AccountSetupExchange extends AccountSetupActivity implements View.OnClickListener, AccountServerBaseFragment$Callback {
    boolean autoDiscoveryStarted;
    private Button nextButton;
    boolean nextEnabled;
    AccountSetupExchangeFragment exchangeFragment;

    public static void startExchangeSetup(Activity activity, int mode, Account account) {
        // onCreate reads the account from SetupData and backs out when it is incomplete, so both
        // values are stored before launching.
        SetupData.setMode(mode);
        SetupData.setAccount(account);
        activity.startActivity(new Intent(activity, AccountSetupExchange.class));
    }

    private void startAutoDiscovery() {
        // Set before checking, so a restart restored from saved state does not retry even when no
        // check ran.
        autoDiscoveryStarted = true;
        if (SetupData.isAutoDiscover()) {
        	Account account = SetupData.getAccount();
            String login = account.mHostAuthRecv.mLogin;
            String password = account.mHostAuthRecv.mPassword;
            // The check runs in mode 4 only when autodiscovery is on and the receive HostAuth has
            // both a login and a password.
            if (!(login == null || password == null)) {
                startAccountCheck(4, exchangeFragment);
            }
        }
    }

    @Override
	public void startAccountCheck(int checkMode, AccountServerBaseFragment fragment) {
    	AccountCheckSettingsFragment checkSettingsFragment = AccountCheckSettingsFragment.newInstance(checkMode, fragment);
        FragmentTransaction beginTransaction = getFragmentManager().beginTransaction();
        // Added without a view and pushed on the back stack; committing with state loss allowed
        // lets this run even after the activity state was saved.
        beginTransaction.add(checkSettingsFragment, "AccountCheckSettingsFragment");
        beginTransaction.addToBackStack("back");
        beginTransaction.commitAllowingStateLoss();
    }

	/**
	 * Result 2 closes the screen; result 0 moves on only when the fragment accepts the returned
	 * HostAuth, and any other result leaves the form as it is.
	 */
	public void handleCheckResult(int result, HostAuth hostAuth) {
        if (result == 2) {
            finish();
        } else if (result == 0 && exchangeFragment.applyHostAuth(hostAuth)) {
            exchangeFragment.onNext();
        }
    }

	@Override
	public void setNextEnabled(boolean enabled) {
		nextEnabled = enabled;
		nextButton.setEnabled(enabled);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previous /*2131755028*/:
                onBackPressed();
                return;
            case R.id.next /*2131755031*/:
                exchangeFragment.onNext();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            setTheme(2131361872);
        }
        super.onCreate(savedInstanceState);
        ActivityHelper.setupActivity(this);
        // An incomplete account in SetupData backs out before any layout is set, so none of the
        // fields below are initialized on that path.
        if (Utility.isAccountIncomplete("AccountSetupExchange", SetupData.getAccount(), true, true)) {
            onBackPressed();
        } else {
            setContentView(R.layout.account_setup_exchange);
            ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(), R.layout.content_horizontal_landscape_scroll);
            ColorfulBarUtils.setupStatusBarViewById(this, R.color.status_bar_bg_color_always, R.id.status_bar);
            exchangeFragment = (AccountSetupExchangeFragment) getFragmentManager().findFragmentById(R.id.exchange_fragment);
            exchangeFragment.setCallback(this);
            nextButton = (Button) UiUtilities.getView(this, R.id.next);
            nextButton.setOnClickListener(this);
            UiUtilities.getView(this, R.id.previous).setOnClickListener(this);
            autoDiscoveryStarted = false;
            if (savedInstanceState != null) {
                // The saved flag keeps autodiscovery from running again after a configuration
                // change.
                autoDiscoveryStarted = savedInstanceState.getBoolean("AccountSetupExchange.StartedAutoDiscovery");
            }
            if (!autoDiscoveryStarted) {
                startAutoDiscovery();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Utility.setActivityResumed(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setActivityResumed(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("AccountSetupExchange.StartedAutoDiscovery", autoDiscoveryStarted);
    }

	@Override
	public void onCheckFinished(int result, int checkMode) {
		// Result 0 continues to account options and closes this screen; 2 only closes it; other
		// results keep the form open for edits.
		switch (result) {
            case 0:
                AccountSetupOptions.start(this);
                finish();
                break;
            case 2:
                finish();
                break;
            default:
                break;
        }
	}

}
