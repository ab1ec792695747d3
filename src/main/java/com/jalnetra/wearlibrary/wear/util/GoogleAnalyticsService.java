package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.util.Log;

/**
 * The analytics backend. It is not a service client here: each hit is written to the log under
 * the tracking id.
 */
public class GoogleAnalyticsService {

    private static final String TAG = "GoogleAnalyticsService";

    private static String trackingId;

    /**
     * Sets the tracking id that later hits are logged with.
     */
    public static void init(Context context, String trackingId) {
        GoogleAnalyticsService.trackingId = trackingId;
    }

    /**
     * Logs one hit.
     */
    static void send(String hit) {
        Log.d(TAG, trackingId + " " + hit);
    }
}
