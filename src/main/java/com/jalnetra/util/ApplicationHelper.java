/*
 * Decides whether code runs outside the app's main process by comparing the application's declared
 * process name with the current process name, read directly on Android P and later or found by pid
 * otherwise.
 */
package com.jalnetra.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ApplicationHelper {

    /**
     * True when this process is not the app's main process (for example a service started with
     * android:process).
     */
    public static boolean isRunningOnSubProcess(Context context) {
        String mainProcess = context.getApplicationInfo().processName;
        // A null name from getProcessName compares unequal, so a process that cannot be resolved
        // counts as a sub-process.
        return !mainProcess.equals(getProcessName(context));
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }
}
