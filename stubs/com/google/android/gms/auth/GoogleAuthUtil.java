// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: Google sign-in
// tokens, which the Play services app hands out for the Google accounts of the device. Here it
// does that app's part itself: for a device account (AccountManager, type com.google) it signs in
// with the account's password at the sign-in server of this machine (the OAuth2 sign-in stand-in,
// http://127.0.0.1:8089) and hands back the one-time server code that the server redirects with.
// An account without a password, or whose password the server refuses, needs the user to sign in
// to it again on the device: UserRecoverableAuthException. Without the Play services app on the
// device every call fails with GooglePlayServicesAvailabilityException.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GoogleAuthUtil {
    /** The sign-in server the device's Google accounts sign in at. */
    private static final String SIGN_IN_SERVER = "http://127.0.0.1:8089";
    /** Where the server sends the code of an installed app's sign-in. */
    private static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    private GoogleAuthUtil() {
    }

    /** A one-time server code for the device account (the scope asks for a server code). */
    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        checkPlayServices(context);
        AccountManager am = AccountManager.get(context);
        Account account = null;
        for (Account a : am.getAccountsByType("com.google")) {
            if (a.name.equalsIgnoreCase(accountName)) {
                account = a;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("No Google account " + accountName + " on this device");
        }
        String password = am.getPassword(account);
        String code = password == null ? null : signIn(account.name, password);
        if (code == null) {
            Intent signIn = new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
            throw new UserRecoverableAuthException("Sign in to " + accountName + " again", signIn);
        }
        return code;
    }

    /** A server code is spent once exchanged; no token of the device is kept to clear. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        checkPlayServices(context);
    }

    /** Signs in at the server; the code of its redirect, or null when it refuses. */
    private static String signIn(String email, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SIGN_IN_SERVER + "/o/oauth2/approve")
                .openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8") + "&redirect_uri="
                    + URLEncoder.encode(REDIRECT_URI, "UTF-8")).getBytes("UTF-8"));
            out.close();
            String location = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
            int at = location == null ? -1 : location.indexOf("code=");
            return at < 0 ? null : location.substring(at + 5).split("&")[0];
        } finally {
            c.disconnect();
        }
    }

    private static void checkPlayServices(Context context) throws GooglePlayServicesAvailabilityException {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE));
            throw new GooglePlayServicesAvailabilityException(status, "Google Play services unavailable: " + status, intent);
        }
    }
}
