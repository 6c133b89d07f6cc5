package com.android.email.activity.setup;

import com.android.emailcommon.provider.HostAuth;

/**
 * The incoming server form: an IMAP server unless the account already names POP3.
 */
public class AccountSetupIncomingFragment extends AccountServerBaseFragment {

    @Override
    HostAuth getHostAuth() {
        return SetupData.getAccount().getRecvAuth(getActivity());
    }

    @Override
    String getProtocol() {
        return "pop3".equals(getHostAuth().mProtocol) ? "pop3" : "imap";
    }

    @Override
    int getDefaultPort() {
        return "pop3".equals(getProtocol()) ? 110 : 143;
    }

    @Override
    int getCheckMode() {
        return 1;
    }
}
