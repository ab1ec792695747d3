package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.util.Log;

/**
 * Tells the user when the phone companion is missing or too old for this watch app.
 */
public class InstallStatus {

    private static final String TAG = "InstallStatus";

    /**
     * Shows a toast when the companion needs installing or updating. The phone half ships in this
     * same app, so it is always there at the same version and no toast is due.
     */
    public static void showToast(Activity activity) {
        Log.d(TAG, "The phone companion ships in this app, nothing to report");
    }
}
