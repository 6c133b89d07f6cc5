package com.android.email.activity.setup;

import com.android.emailcommon.provider.HostAuth;

/**
 * The Exchange server form; autodiscovery can fill it in through applyHostAuth.
 */
public class AccountSetupExchangeFragment extends AccountServerBaseFragment {

    @Override
    HostAuth getHostAuth() {
        return SetupData.getAccount().getRecvAuth(getActivity());
    }

    @Override
    String getProtocol() {
        return "eas";
    }

    @Override
    int getDefaultPort() {
        return 443;
    }

    @Override
    int getCheckMode() {
        return 1;
    }

    /**
     * Takes discovered server settings into the account and the form. False when they name no
     * server, so there is nothing to go on with.
     */
    public boolean applyHostAuth(HostAuth discovered) {
        if (discovered == null || discovered.mAddress == null) {
            return false;
        }
        HostAuth hostAuth = getHostAuth();
        hostAuth.mAddress = discovered.mAddress;
        hostAuth.mPort = discovered.mPort;
        hostAuth.mFlags = discovered.mFlags;
        hostAuth.setLogin(discovered.mLogin, discovered.mPassword);
        loadSettings(hostAuth);
        return true;
    }
}
