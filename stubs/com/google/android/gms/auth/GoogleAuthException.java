// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException: a Google
// sign-in that failed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
