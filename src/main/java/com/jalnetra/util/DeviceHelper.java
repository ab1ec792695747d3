/*
 * Checks the package manager for the watch system feature to tell a watch from other devices.
 */
package com.jalnetra.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceHelper {

    /**
     * True when running on a watch.
     */
    public static boolean isWatch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }
}
