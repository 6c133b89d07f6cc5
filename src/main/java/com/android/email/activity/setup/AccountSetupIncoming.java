package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

/**
 * The incoming server settings of an account (server, port, login, password), as the account's
 * Store names it for checking and changing them. Done saves them and ends with RESULT_OK.
 */
public class AccountSetupIncoming extends Activity implements View.OnClickListener {
    static final String EXTRA_ACCOUNT_ID = "account_id";

    private HostAuth mHostAuth;
    private EditText mServer;
    private EditText mPort;
    private EditText mLogin;
    private EditText mPassword;

    public static Intent createIntent(Context context, long accountId) {
        return new Intent(context, AccountSetupIncoming.class).putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = Account.restoreAccountWithId(this,
                getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1));
        if (account == null) {
            finish();
            return;
        }
        mHostAuth = account.getRecvAuth(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mServer = field(layout, mHostAuth.mAddress, InputType.TYPE_TEXT_VARIATION_URI);
        mPort = field(layout, Integer.toString(mHostAuth.mPort), InputType.TYPE_CLASS_NUMBER);
        mLogin = field(layout, mHostAuth.mLogin, InputType.TYPE_CLASS_TEXT);
        mPassword = field(layout, mHostAuth.mPassword,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(this);
        layout.addView(done);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String value, int inputType) {
        EditText edit = new EditText(this);
        edit.setInputType(inputType);
        edit.setText(value);
        layout.addView(edit);
        return edit;
    }

    @Override
    public void onClick(View v) {
        mHostAuth.mAddress = mServer.getText().toString().trim();
        try {
            mHostAuth.mPort = Integer.parseInt(mPort.getText().toString().trim());
        } catch (NumberFormatException e) {
            mPort.setError(mPort.getText());
            return;
        }
        mHostAuth.setLogin(mLogin.getText().toString().trim(), mPassword.getText().toString());
        if (mHostAuth.isSaved()) {
            mHostAuth.update(this, mHostAuth.toContentValues());
        }
        setResult(RESULT_OK);
        finish();
    }
}
