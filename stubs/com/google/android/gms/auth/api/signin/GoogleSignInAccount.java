// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** A signed-in Google account. */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** Returns the Google account of this sign-in. */
    public Account getAccount() {
        return new Account(email, "com.google");
    }

    /** Returns the account's email address. */
    public String getEmail() {
        return email;
    }
}
