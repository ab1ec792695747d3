// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Starts the sign-in of the options it was made with. */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Returns the intent of the sign-in screen, carrying the requested scopes and email flag. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putStringArrayListExtra("scopes", options.scopes)
                .putExtra("requestEmail", options.requestEmail);
    }

    /** Revokes the app's access; the grants live on the server, so nothing is kept here. */
    public Task<Void> revokeAccess() {
        return new Task<>(null, null);
    }

    /** Signs out; this stand-in keeps no signed-in account. */
    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
