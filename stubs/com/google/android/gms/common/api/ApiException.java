// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.common.api;

/** A failed API call with its status code. */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    /** Returns the status code of the failure. */
    public int getStatusCode() {
        return statusCode;
    }
}
