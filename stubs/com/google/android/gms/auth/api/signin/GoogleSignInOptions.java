// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;

/** What a sign-in asks for: scopes and whether the email address is wanted. */
public class GoogleSignInOptions {
    /** Sign-in with no extra scopes and no email. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>(), false);

    final ArrayList<String> scopes;
    final boolean requestEmail;

    private GoogleSignInOptions(ArrayList<String> scopes, boolean requestEmail) {
        this.scopes = scopes;
        this.requestEmail = requestEmail;
    }

    /** Builds options starting from other options. */
    public static class Builder {
        private final ArrayList<String> scopes;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            requestEmail = options.requestEmail;
        }

        /** Asks for the email address. */
        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        /** Asks for the given scopes. */
        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.getScopeUri());
            for (Scope other : scopes)
                this.scopes.add(other.getScopeUri());
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), requestEmail);
        }
    }
}
