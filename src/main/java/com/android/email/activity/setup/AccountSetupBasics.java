package com.android.email.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.email.R;
import com.android.email.utils.ColorfulBarUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;


/**
 * The first account setup screen: the address (its domain completed from the chosen provider's
 * suffixes) and password. Next has the AccountSetupVerifier fill the server settings from the
 * providers list when it knows the address's domain, else they are the domain as server and the
 * address as user name (POP3 in the "pop/imap" flow); an address that already has an account is
 * refused with the duplicate notice, any other goes on to the server screens for the settings to
 * be checked: the incoming one, then the outgoing one.
 */
public class AccountSetupBasics extends AccountSetupActivity implements View.OnClickListener, TextWatcher,
        AccountSetupVerifier$VerifierCallBack {
    private static final String EXTRA_FLOW_MODE = "FLOW_MODE";
    private static final int REQUEST_INCOMING = 1;

    private AutoCompleteEmailEdit mEmailView;
    private EditText mPasswordView;
    private Button mNextButton;
    private AccountSetupVerifier mVerifier;
    private Account4Configure mConfig;

    public static Intent defaultSetupIntent(Context context) {
        return new Intent(context, AccountSetupBasics.class).putExtra(EXTRA_FLOW_MODE, 0);
    }

    public static Intent flowSetupIntent(Context context) {
        return new Intent(context, AccountSetupBasics.class).putExtra(EXTRA_FLOW_MODE, 1);
    }

    public static Intent ewsSetupIntent(Context context) {
        return new Intent(context, AccountSetupBasics.class).putExtra(EXTRA_FLOW_MODE, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            setTheme(R.style.TintTheme);
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            SetupData.setMode(getIntent().getIntExtra(EXTRA_FLOW_MODE, 0));
            SetupData.setAccount(new Account());
        }
        setContentView(R.layout.color_stripbar_container);
        ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(), R.layout.account_setup_basics);
        ColorfulBarUtils.setupStatusBarViewById(this, R.color.status_bar_bg_color_always, R.id.status_bar);
        String providerName = getIntent().getStringExtra("PROVIDER_NAME");
        if (providerName != null) {
            setTitle(providerName);
        }
        mEmailView = (AutoCompleteEmailEdit) findViewById(R.id.account_email);
        mEmailView.setDomains(SetupData.getAccountList());
        mVerifier = new AccountSetupVerifier(this, this);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mNextButton = (Button) findViewById(R.id.next);
        mEmailView.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);
        mNextButton.setOnClickListener(this);
        validateFields();
    }

    private void validateFields() {
        mNextButton.setEnabled(Address.isValidAddress(mEmailView.getText().toString().trim())
                && !TextUtils.isEmpty(mPasswordView.getText()));
    }

    @Override
    public void onClick(View v) {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        SetupData.getAccount().setEmailAddress(email);
        SetupData.setUsername(email);
        SetupData.setPassword(password);
        mConfig = new Account4Configure();
        mConfig.accountInfo.emailAddress = email;
        mConfig.accountInfo.password = password;
        mVerifier.verifyDomain(mConfig, false);
    }

    /** No known provider has the domain: the servers are set by hand, from the domain. */
    @Override
    public void onSetupFailed(boolean setupIncomingSuccess) {
        String email = mConfig.accountInfo.emailAddress;
        String password = mConfig.accountInfo.password;
        String domain = email.substring(email.indexOf('@') + 1);
        int mode = SetupData.getMode();
        Account account = SetupData.getAccount();
        HostAuth recvAuth = account.getRecvAuth(this);
        HostAuth sendAuth = account.getSendAuth(this);
        recvAuth.mProtocol = mode == 1 ? "eas" : mode == 2 ? "pop3" : "imap";
        recvAuth.mAddress = domain;
        recvAuth.setLogin(email, password);
        sendAuth.mProtocol = "smtp";
        sendAuth.mAddress = domain;
        sendAuth.setLogin(email, password);
        mVerifier.checkDuplicate(mConfig, domain, email);
    }

    /** No account has these servers yet: their settings are checked next. */
    @Override
    public void startAccountCheck() {
        Account account = SetupData.getAccount();
        if ("eas".equals(account.mHostAuthRecv.mProtocol)) {
            AccountSetupExchange.startExchangeSetup(this, SetupData.getMode(), account);
        } else {
            AccountSetupIncoming.startForResult(this, SetupData.getMode(), account, REQUEST_INCOMING);
        }
    }

    @Override
    public void showDuplicateAccountDialog(String accountName) {
        DuplicateAccountDialogFragment.newInstance(accountName)
                .show(getFragmentManager(), "DuplicateAccountDialogFragment");
    }

    @Override
    public void showNote(String note) {
        Toast.makeText(this, note, Toast.LENGTH_LONG).show();
    }

    /** Next waits while the verifier looks for a duplicate. */
    @Override
    public void setProgress(boolean show) {
        if (show) {
            mNextButton.setEnabled(false);
        } else {
            validateFields();
        }
    }

    /** The verifier is never paused here, so it never asks to start again. */
    @Override
    public void onSetupRetry() {
    }

    /** The incoming settings passed their check: the outgoing server comes next. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INCOMING && resultCode == RESULT_OK) {
            AccountSetupOutgoing.start(this, SetupData.getMode(), SetupData.getAccount());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validateFields();
    }
}
