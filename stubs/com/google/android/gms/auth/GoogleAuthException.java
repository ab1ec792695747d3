// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth;

/** A failure to get an authorization token. */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
