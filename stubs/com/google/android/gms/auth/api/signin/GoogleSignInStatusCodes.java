// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth.api.signin;

/** Status codes of sign-in failures. */
public class GoogleSignInStatusCodes {
    /** The user left the sign-in screen. */
    public static final int SIGN_IN_CANCELLED = 12501;
}
