/*
 * Fills the shared server form from the account's sending HostAuth, using the smtp protocol,
 * default port 587 and check mode 2.
 */
package com.android.email.activity.setup;

import com.android.emailcommon.provider.HostAuth;

/**
 * The outgoing (SMTP) server form.
 */
public class AccountSetupOutgoingFragment extends AccountServerBaseFragment {

    @Override
    HostAuth getHostAuth() {
        return SetupData.getAccount().getSendAuth(getActivity());
    }

    @Override
    String getProtocol() {
        return "smtp";
    }

    @Override
    int getDefaultPort() {
        return 587;
    }

    @Override
    int getCheckMode() {
        return 2;
    }
}
