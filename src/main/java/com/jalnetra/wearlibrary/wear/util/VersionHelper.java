package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;

public class VersionHelper {

    /**
     * True on Android Wear 2.0 or later, which runs on Android 7 (API 24) or later.
     */
    public static boolean isAndroidWear2(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
