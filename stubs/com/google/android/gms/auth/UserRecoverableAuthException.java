// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth;

import android.content.Intent;

/** A token failure that the user can resolve in the activity of {@link #getIntent()}. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** Returns the intent of the activity that lets the user resolve the failure. */
    public Intent getIntent() {
        return intent;
    }
}
