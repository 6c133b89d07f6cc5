package com.android.email.activity.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.email.R;
import com.android.emailcommon.provider.HostAuth;

/**
 * A server settings form (server, port, user name, password) for one HostAuth of the account
 * being set up. Next is enabled while the form is complete; onNext writes it into the HostAuth
 * and asks the screen to check it against the server.
 */
public abstract class AccountServerBaseFragment extends Fragment implements TextWatcher {
    AccountServerBaseFragment$Callback mCallback;
    EditText mServerView;
    EditText mPortView;
    EditText mUsernameView;
    EditText mPasswordView;

    public void setCallback(AccountServerBaseFragment$Callback callback) {
        mCallback = callback;
    }

    /** The HostAuth this form edits. */
    abstract HostAuth getHostAuth();

    /** The protocol written into the HostAuth. */
    abstract String getProtocol();

    /** The port shown when the HostAuth has none. */
    abstract int getDefaultPort();

    /** The settings check this form asks for. */
    abstract int getCheckMode();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_setup_server_fragment, container, false);
        mServerView = (EditText) view.findViewById(R.id.account_server);
        mPortView = (EditText) view.findViewById(R.id.account_port);
        mUsernameView = (EditText) view.findViewById(R.id.account_username);
        mPasswordView = (EditText) view.findViewById(R.id.account_password);
        if (savedInstanceState == null) {
            loadSettings(getHostAuth());
        }
        mServerView.addTextChangedListener(this);
        mPortView.addTextChangedListener(this);
        mUsernameView.addTextChangedListener(this);
        return view;
    }

    /** The screen is set up by now: Next follows the form from here on. */
    @Override
    public void onResume() {
        super.onResume();
        validateFields();
    }

    void loadSettings(HostAuth hostAuth) {
        if (hostAuth == null) {
            return;
        }
        mServerView.setText(hostAuth.mAddress);
        mPortView.setText(Integer.toString(hostAuth.mPort > 0 ? hostAuth.mPort : getDefaultPort()));
        mUsernameView.setText(hostAuth.mLogin);
        mPasswordView.setText(hostAuth.mPassword);
    }

    /** Next is enabled when server, port and user name are filled and the port is a number. */
    void validateFields() {
        if (mCallback == null || mServerView == null) {
            return;
        }
        mCallback.setNextEnabled(!TextUtils.isEmpty(mServerView.getText().toString().trim())
                && !TextUtils.isEmpty(mUsernameView.getText().toString().trim())
                && TextUtils.isDigitsOnly(mPortView.getText().toString().trim())
                && mPortView.getText().toString().trim().length() > 0
                && isParsableInt(mPortView.getText().toString().trim()));
    }

    private static boolean isParsableInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Writes the form into the HostAuth and starts the settings check. */
    public void onNext() {
        HostAuth hostAuth = getHostAuth();
        hostAuth.mProtocol = getProtocol();
        hostAuth.mAddress = mServerView.getText().toString().trim();
        hostAuth.mPort = Integer.parseInt(mPortView.getText().toString().trim());
        hostAuth.setLogin(mUsernameView.getText().toString().trim(),
                mPasswordView.getText().toString());
        mCallback.startAccountCheck(getCheckMode(), this);
    }

    /** Called by AccountCheckSettingsFragment when the check of this form's settings ends. */
    public void onCheckSettingsComplete(int result) {
        mCallback.onCheckFinished(result, SetupData.getMode());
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
