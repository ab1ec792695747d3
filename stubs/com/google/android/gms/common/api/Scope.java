// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.common.api;

/** An OAuth2 scope. */
public class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    /** Returns the scope's string. */
    public String getScopeUri() {
        return scopeUri;
    }
}
