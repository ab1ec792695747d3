// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.auth;

import android.content.Intent;

/** A token failure caused by missing or outdated Google Play services. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    /** Returns the status code of the Google Play services connection. */
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
