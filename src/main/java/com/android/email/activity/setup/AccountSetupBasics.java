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

import com.android.email.R;
import com.android.email.utils.ColorfulBarUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.net.URISyntaxException;

/**
 * The first account setup screen: the address and password. Next fills the server settings,
 * from the providers list when it knows the address's domain, else with the domain as server
 * and the address as user name, and goes on to the server screens for them to be checked: the
 * incoming one, then the outgoing one.
 */
public class AccountSetupBasics extends AccountSetupActivity implements View.OnClickListener, TextWatcher {
    private static final String EXTRA_FLOW_MODE = "FLOW_MODE";
    private static final int REQUEST_INCOMING = 1;

    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mNextButton;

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
        mEmailView = (EditText) findViewById(R.id.account_email);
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
        String domain = email.substring(email.indexOf('@') + 1);
        int mode = SetupData.getMode();
        Account account = SetupData.getAccount();
        account.setEmailAddress(email);
        SetupData.setUsername(email);
        SetupData.setPassword(password);
        HostAuth recvAuth = account.getRecvAuth(this);
        HostAuth sendAuth = account.getSendAuth(this);
        AccountSettingsUtils$Provider provider =
                AccountSettingsUtils.findProviderForDomain(this, domain, SetupData.getAccountType(mode));
        boolean known = false;
        if (provider != null) {
            try {
                provider.expandTemplates(email);
                HostAuth.setFromUri(recvAuth, provider.incomingUri);
                recvAuth.setLogin(provider.incomingUsername, password);
                HostAuth.setFromUri(sendAuth, provider.outgoingUri);
                sendAuth.setLogin(provider.outgoingUsername, password);
                known = true;
            } catch (URISyntaxException e) {
                known = false;
            }
        }
        if (!known) {
            recvAuth.mProtocol = mode == 1 ? "eas" : "imap";
            recvAuth.mAddress = domain;
            recvAuth.setLogin(email, password);
            sendAuth.mProtocol = "smtp";
            sendAuth.mAddress = domain;
            sendAuth.setLogin(email, password);
        }
        if ("eas".equals(recvAuth.mProtocol)) {
            AccountSetupExchange.startExchangeSetup(this, mode, account);
        } else {
            AccountSetupIncoming.startForResult(this, mode, account, REQUEST_INCOMING);
        }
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
