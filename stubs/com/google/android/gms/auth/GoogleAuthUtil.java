// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: Google sign-in
// tokens, which only the Play services app hands out. It can't run here, so every call fails with
// the exception that says why: GooglePlayServicesAvailabilityException while the app is missing or
// disabled on the device, otherwise GoogleAuthException.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        checkPlayServices(context);
        throw new GoogleAuthException("No Google sign-in service in this process: no token for " + accountName);
    }

    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        checkPlayServices(context);
        throw new GoogleAuthException("No Google sign-in service in this process: no token cache to clear");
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
