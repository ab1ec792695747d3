// Stand-in for the Google sign-in SDK (play-services-auth), not served.
// No token server is reached: every token request asks for the user's consent.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

/** Fetches and clears OAuth2 tokens of Google accounts. */
public class GoogleAuthUtil {

    /** Returns a token of the account for the scope; here it always needs the user's consent first. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        Intent consent = new Intent("com.google.android.gms.auth.CONSENT").putExtra("scope", scope);
        throw new UserRecoverableAuthException("NeedPermission", consent);
    }

    /** Removes a cached token; this stand-in caches none. */
    public static void clearToken(Context context, String token) {
    }
}
