package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.util.Log;

/**
 * The crash-report backend: uncaught exceptions are written to the log.
 */
public class WearCrashReporting {

    private static final String TAG = "WearCrashReporting";

    /**
     * Installs a handler that logs each uncaught exception and then hands it to the handler that
     * was installed before, so the app still stops as it would without this.
     */
    public static void init(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "Crash in thread " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}
