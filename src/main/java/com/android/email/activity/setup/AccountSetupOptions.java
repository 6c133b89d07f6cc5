/*
 * The screen needs SetupData to hold an account with an email address; otherwise it finishes at
 * once. Next passes the description (or the address), the address and the default flag to
 * AccountSetupVerifier.saveAccount, and sets the sender name if one was typed. It then disables
 * the button and runs SaveAccountTask off the main thread. When the task finishes, it calls
 * onAccountSaved.
 */
package com.android.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.email.R;
import com.android.email.utils.ColorfulBarUtils;
import com.android.emailcommon.provider.Account;

/**
 * The last account setup screen: the account's name, the sender name and whether it is the
 * default account. Next saves the account through the provider and opens it.
 */
public class AccountSetupOptions extends AccountSetupActivity implements View.OnClickListener {
    private EditText mDescriptionView;
    private EditText mNameView;
    private CheckBox mDefaultView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AccountSetupOptions.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            setTheme(R.style.TintTheme);
        }
        super.onCreate(savedInstanceState);
        Account account = SetupData.getAccount();
        if (account == null || account.getEmailAddress() == null) {
            finish();
            return;
        }
        setContentView(R.layout.color_stripbar_container);
        ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(), R.layout.account_setup_options);
        ColorfulBarUtils.setupStatusBarViewById(this, R.color.status_bar_bg_color_always, R.id.status_bar);
        mDescriptionView = (EditText) findViewById(R.id.account_description);
        mNameView = (EditText) findViewById(R.id.account_name);
        mDefaultView = (CheckBox) findViewById(R.id.account_default);
        findViewById(R.id.next).setOnClickListener(this);
        // Defaults are set only on first creation, so text restored with the instance state is not
        // replaced.
        if (savedInstanceState == null) {
            mDescriptionView.setText(account.getEmailAddress());
            // The first account is the default one
            mDefaultView.setChecked(Account.getDefaultAccountId(this) == Account.NO_ACCOUNT);
        }
    }

    @Override
    public void onClick(View v) {
        Account account = SetupData.getAccount();
        // A blank description falls back to the address. For example, "  " trims to "" and the
        // email address is used instead.
        String description = mDescriptionView.getText().toString().trim();
        AccountSetupVerifier.saveAccount(this,
                TextUtils.isEmpty(description) ? account.getEmailAddress() : description,
                account.getEmailAddress(), mDefaultView.isChecked());
        String name = mNameView.getText().toString().trim();
        // An empty name leaves the account's current sender name as it is.
        if (!TextUtils.isEmpty(name)) {
            account.setSenderName(name);
        }
        // Disabling Next stops a second tap from starting another save while the task is running.
        v.setEnabled(false);
        new AccountSetupOptions$SaveAccountTask(this, account).execute();
    }

    /**
     * The account is saved: a setup asked for by the system's account settings is answered with
     * the account, and the setup ends in its inbox.
     */
    void onAccountSaved() {
        // The response is cleared once it has been answered, so a later save in the same setup
        // does not answer it again.
        AccountAuthenticatorResponse response = SetupData.getAuthenticatorResponse();
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, SetupData.getAccount().mEmailAddress);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.email");
            response.onResult(result);
            SetupData.setAuthenticatorResponse(null);
        }
        // finish follows the launch so that Back from the opened account does not return to this
        // screen.
        AccountSetupChooser.launchSetup(this);
        finish();
    }
}
