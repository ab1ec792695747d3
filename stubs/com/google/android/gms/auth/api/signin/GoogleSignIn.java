// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** Entry point of the sign-in. */
public class GoogleSignIn {

    /** Returns a client that signs in with the given options. */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Reads the account chosen on the sign-in screen; fails as cancelled when the result has none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null)
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        return new Task<>(new GoogleSignInAccount(email), null);
    }
}
