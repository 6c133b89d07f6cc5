/*
 * Service the account manager binds to for authentication. For the authenticator action it builds
 * a new authenticator on each bind and returns its binder; for any other action it returns null,
 * so the bind yields no interface.
 */
package com.android.email.service;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PopImapAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            PopImapAuthenticatorService$PopImapAuthenticator authenticator =
                    new PopImapAuthenticatorService$PopImapAuthenticator(this, this);
            return authenticator.getIBinder();
        } else {
            return null;
        }
    }
}
