/*
 * Reads the account to set up from SetupData, where startForResult leaves it, or, when started
 * with an account id, loads that saved account into SetupData in edit mode. Next is passed to the
 * fragment, which reaches back through the callback methods: startAccountCheck pushes a check
 * fragment, and setNextEnabled turns the button on or off. When the check reports back,
 * onCheckFinished either writes the incoming settings to the provider (edit mode) or copies the
 * incoming password to the outgoing server. It then returns RESULT_OK.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.email.R;
import com.android.email.utils.ColorfulBarUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

/**
 * The incoming server screen: it hosts AccountSetupIncomingFragment and checks the settings
 * against the server on Next. A good check ends the screen with RESULT_OK; for a saved account
 * (createIntent, the store's setup activity) it first saves the incoming settings.
 */
public class AccountSetupIncoming extends AccountSetupActivity
        implements View.OnClickListener, AccountServerBaseFragment$Callback {
    /**
     * Intent extra with a saved account's id. When it is absent, onCreate reads -1 and keeps
     * whatever account SetupData already holds.
     */
    static final String EXTRA_ACCOUNT_ID = "account_id";
    private static final int MODE_EDIT = 3;

    AccountSetupIncomingFragment fragment;
    private Button nextButton;

    /** Asks for the incoming settings of the account being set up; the result comes back with requestCode. */
    public static void startForResult(Activity activity, int mode, Account account, int requestCode) {
        // SetupData is filled before the activity starts because onCreate takes the account from
        // it and finishes if there is none.
        SetupData.setMode(mode);
        SetupData.setAccount(account);
        activity.startActivityForResult(new Intent(activity, AccountSetupIncoming.class), requestCode);
    }

    /** Edits the incoming settings of a saved account. */
    public static Intent createIntent(Context context, long accountId) {
        return new Intent(context, AccountSetupIncoming.class).putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            setTheme(R.style.TintTheme);
        }
        super.onCreate(savedInstanceState);
        long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        // The account is loaded only on a fresh start. On recreation the account is not read
        // again, and SetupData's current account is used.
        if (savedInstanceState == null && accountId != -1) {
            Account account = Account.restoreAccountWithId(this, accountId);
            if (account == null) {
                finish();
                return;
            }
            // Called only for its effect on the account before the account goes into SetupData;
            // the returned HostAuth is discarded.
            account.getRecvAuth(this);
            SetupData.init(MODE_EDIT);
            SetupData.setAccount(account);
        }
        // Covers a startForResult call without an account and a restored activity whose SetupData
        // is empty.
        if (SetupData.getAccount() == null) {
            finish();
            return;
        }
        setContentView(R.layout.color_stripbar_container);
        ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(), R.layout.account_setup_incoming);
        ColorfulBarUtils.setupStatusBarViewById(this, R.color.status_bar_bg_color_always, R.id.status_bar);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);
        // The fragment comes from the layout, and setCallback links it back to this activity for
        // checks and for the Next button's state.
        fragment = (AccountSetupIncomingFragment) getFragmentManager().findFragmentById(R.id.incoming_fragment);
        fragment.setCallback(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            // Next is handled by the fragment; checks come back into this activity through
            // startAccountCheck.
            fragment.onNext();
        } else if (v.getId() == R.id.previous) {
            onBackPressed();
        }
    }

    @Override
    public void startAccountCheck(int checkMode, AccountServerBaseFragment fragment) {
        // The check fragment goes on the back stack so that Back removes it and returns to the
        // form. commitAllowingStateLoss lets the commit go through even after the activity's state
        // has been saved.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(AccountCheckSettingsFragment.newInstance(checkMode, fragment),
                "AccountCheckSettingsFragment");
        transaction.addToBackStack("back");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    @Override
    public void onCheckFinished(int result, int mode) {
        // Any result other than 0 leaves the form open so the user can correct the settings.
        if (result != 0) {
            return;
        }
        // In edit mode the account already exists, so its incoming HostAuth is written straight
        // back to the provider from its own content values.
        if (mode == MODE_EDIT) {
            HostAuth hostAuth = SetupData.getAccount().getRecvAuth(this);
            hostAuth.update(this, hostAuth.toContentValues());
        } else {
            // The outgoing server takes the password that passed here, as basics gave both one.
            SetupData.getAccount().getSendAuth(this).mPassword =
                    SetupData.getAccount().getRecvAuth(this).mPassword;
        }
        setResult(RESULT_OK);
        finish();
    }
}
